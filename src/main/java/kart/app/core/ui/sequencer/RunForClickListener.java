/*
 * Sequencer button handler for RUN_FOR: the base class appends the step with operand 0 and selects
 * the last row, then edit opens the set-value dialog on that step.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a RUN_FOR instruction and opens its editor.
 */
public class RunForClickListener extends AddInstructionClickListener
{
	public RunForClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.RUN_FOR, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showSetValueDialog(activity, instruction);
	}
}
