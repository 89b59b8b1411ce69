/*
 * Sequencer button handler for DRIVE_LEDS: the step starts with operand 0, so no LED bit is set,
 * and edit then passes it to showLedDialog.
 */
package kart.app.core.ui.sequencer;

import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Adds a DRIVE_LEDS instruction and opens its editor.
 */
public class DriveLedsClickListener extends AddInstructionClickListener
{
	public DriveLedsClickListener(final SequencerActivity activity, final ListView listView)
	{
		super(activity, listView, Instruction.OpCode.DRIVE_LEDS, (short) 0);
	}

	@Override
	void edit(final Instruction instruction)
	{
		SequencerActivity.showLedDialog(activity, instruction);
	}
}
