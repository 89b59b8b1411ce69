/*
 * Sequencer button handler for RUN_DISTANCE: the base class appends the step with operand 0 and
 * selects the last row, then edit opens the set-value dialog on that step.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a RUN_DISTANCE instruction and opens its editor.
 */
public class RunDistanceClickListener extends AddInstructionClickListener
{
	public RunDistanceClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.RUN_DISTANCE, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showSetValueDialog(activity, instruction);
	}
}
