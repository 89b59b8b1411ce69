/*
 * Stops a running sequence from a button. It tells the kart to cancel its sequence first, then
 * cancels the busy dialog shown while the sequence runs.
 */
package kart.app.core.ui.sequencer;

import android.view.View;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Cancels the running sequence, then closes the busy dialog.
 */
public class StopSequenceClickListener implements View.OnClickListener
{
	private final SequencerActivity activity;

	public StopSequenceClickListener(final SequencerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final View view)
	{
		SequencerActivity.getKart(activity).cancelRunningSequence();
		// Cancel on an Android dialog also dismisses it and runs any cancel listener set on it.
		SequencerActivity.getBusyDialog(activity).cancel();
	}
}
