/*
 * Writes the speed picked on the seek bar into the step being edited when the speed dialog closes.
 * Progress 0 stores -15, and progress 20 stores 5.
 */
package kart.app.core.ui.sequencer;

import android.widget.SeekBar;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Stores the seek bar's speed (progress - 15) in the SET_SPEED step.
 */
public class SpeedDialogDismissListener extends InstructionDismissListener
{
	private final SeekBar speedBar;

	public SpeedDialogDismissListener(final SequencerActivity activity, final Instruction step, final SeekBar speedBar)
	{
		super(activity, step);
		this.speedBar = speedBar;
	}

	@Override
	void store()
	{
		step.setOperand((short) (speedBar.getProgress() - 15));
	}
}
