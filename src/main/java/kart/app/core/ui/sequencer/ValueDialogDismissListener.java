package kart.app.core.ui.sequencer;

import android.widget.EditText;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Stores the typed value in the step; RUN_FOR takes milliseconds and stores tens of them.
 */
public class ValueDialogDismissListener extends InstructionDismissListener
{
	private final EditText value;

	public ValueDialogDismissListener(final SequencerActivity activity, final Instruction step, final EditText value)
	{
		super(activity, step);
		this.value = value;
	}

	@Override
	void store()
	{
		// An unparsable entry keeps the previous operand
		try
		{
			if (step.getOpCode() == Instruction.OpCode.RUN_FOR)
				step.setOperand((short) (Integer.parseInt(value.getText().toString()) / 10));
			else
				step.setOperand(Short.parseShort(value.getText().toString()));
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}
}
