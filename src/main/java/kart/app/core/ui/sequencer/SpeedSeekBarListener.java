/*
 * Keeps a text view in step with the seek bar while it slides, showing the same progress minus 15
 * that the dismiss listener stores. The dialog is closed as soon as the finger lifts.
 */
package kart.app.core.ui.sequencer;

import android.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Shows the chosen speed (progress - 15) while sliding and closes the editor when the slide ends.
 */
public class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	private final TextView display;
	private final AlertDialog dialog;

	public SpeedSeekBarListener(final SequencerActivity activity, final TextView display, final AlertDialog dialog)
	{
		this.display = display;
		this.dialog = dialog;
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		// This runs on every change, including ones not made by the user, so the label also
		// follows a value set from code.
		display.setText(String.valueOf(progress - 15));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar)
	{
		// Dismissing the dialog here runs whatever listener is set on it for dismissal, so the
		// value is stored without a separate confirm button.
		dialog.dismiss();
	}
}
