/*
 * Sequencer button handler for SET_SPEED: the base class appends the step with operand 0 and
 * scrolls to it, then edit opens the general edit dialog on that step.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a SET_SPEED instruction and opens its editor.
 */
public class DriveClickListener extends AddInstructionClickListener
{
	public DriveClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.SET_SPEED, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showEditDialog(activity, instruction);
	}
}
