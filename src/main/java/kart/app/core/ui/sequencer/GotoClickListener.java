/*
 * Sequencer button handler for GOTO_IF_REG_NZ: the step is appended with operand 0, and edit opens
 * the same set-value dialog that the angle and run steps use.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a GOTO_IF_REG_NZ instruction and opens its editor.
 */
public class GotoClickListener extends AddInstructionClickListener
{
	public GotoClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.GOTO_IF_REG_NZ, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showSetValueDialog(activity, instruction);
	}
}
