/*
 * When the DRIVE_LEDS editor closes, one bit for each checked box is ORed into a new operand and
 * stored in the step, after which the base class refreshes the list.
 */
package kart.app.core.ui.sequencer;

import android.widget.CheckBox;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Rebuilds the DRIVE_LEDS operand from the four check boxes, led0 being bit 0.
 */
public class LedDialogDismissListener extends InstructionDismissListener
{
	private final CheckBox led0, led1, led2, led3;

	public LedDialogDismissListener(final SequencerActivity activity, final CheckBox led0, final CheckBox led1,
			final CheckBox led2, final CheckBox led3, final Instruction step)
	{
		super(activity, step);
		this.led0 = led0;
		this.led1 = led1;
		this.led2 = led2;
		this.led3 = led3;
	}

	@Override
	void store()
	{
		// Starting from 0 lets unchecked boxes clear their bits; for example, led0 and led2
		// checked give 0x01 | 0x04 = 0x05.
		short operand = 0;
		if (led0.isChecked()) operand |= 0x01;
		if (led1.isChecked()) operand |= 0x02;
		if (led2.isChecked()) operand |= 0x04;
		if (led3.isChecked()) operand |= 0x08;
		step.setOperand(operand);
	}
}
