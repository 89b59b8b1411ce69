/*
 * Adds a SET_LED step. It hands the base class the SET_LED opcode and the value 1, and overrides
 * edit so the new step opens in the set/clear LED dialog rather than another editor.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a SET_LED instruction and opens its editor.
 */
public class SetLedClickListener extends AddInstructionClickListener
{
	public SetLedClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.SET_LED, (short) 1);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showSetClearLedDialog(activity, instruction);
	}
}
