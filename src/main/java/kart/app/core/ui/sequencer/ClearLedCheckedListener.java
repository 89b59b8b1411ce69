package kart.app.core.ui.sequencer;

import android.app.AlertDialog;
import android.widget.RadioGroup;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Closes the LED editor as soon as another LED is chosen.
 */
public class ClearLedCheckedListener implements RadioGroup.OnCheckedChangeListener
{
	private final AlertDialog dialog;

	public ClearLedCheckedListener(final SequencerActivity activity, final AlertDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId)
	{
		dialog.dismiss();
	}
}
