/*
 * Sequencer button handler for SET_ANGLE: the base class appends the step with operand 0 and
 * scrolls to it, then edit opens the shared set-value dialog on that step.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a SET_ANGLE instruction and opens its editor.
 */
public class AngleClickListener extends AddInstructionClickListener
{
	public AngleClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.SET_ANGLE, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showSetValueDialog(activity, instruction);
	}
}
