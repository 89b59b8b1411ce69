/*
 * When the LED dialog closes, the checked radio button becomes a one-bit operand, from 0x01 for
 * led0 up to 0x08 for led3.
 */
package kart.app.core.ui.sequencer;

import android.widget.RadioButton;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Stores the checked LED of a SET_LED or CLEAR_LED step as its single-bit mask.
 */
public class ClearLedDismissListener extends InstructionDismissListener
{
	private final RadioButton led0, led1, led2, led3;

	/**
	 * The step is the third argument, between led0 and led1, unlike the order in
	 * LedDialogDismissListener.
	 */
	public ClearLedDismissListener(final SequencerActivity activity, final RadioButton led0, final Instruction step,
			final RadioButton led1, final RadioButton led2, final RadioButton led3)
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
		// The chain stops at the first checked button; if none is checked, the operand keeps its
		// previous value.
		if (led0.isChecked()) step.setOperand((short) 0x01);
		else if (led1.isChecked()) step.setOperand((short) 0x02);
		else if (led2.isChecked()) step.setOperand((short) 0x04);
		else if (led3.isChecked()) step.setOperand((short) 0x08);
	}
}
