/*
 * Handles the save dialog's button: the typed text, passed unchanged, becomes the name the
 * sequence adapter saves under.
 */
package kart.app.core.ui.sequencer;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

import java.io.IOException;

/**
 * Saves the sequence under the typed name.
 */
public class SaveClickListener implements DialogInterface.OnClickListener
{
	private final SequencerActivity activity;
	private final EditText name;

	public SaveClickListener(final SequencerActivity activity, final EditText name)
	{
		this.activity = activity;
		this.name = name;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		try
		{
			// The name is read when the button is clicked, not when the listener was built, so it
			// holds whatever was typed last.
			SequencerActivity.getSequenceAdapter(activity).saveSequence(name.getText().toString(), activity);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException is caught together with I/O errors, so a name the adapter
			// rejects ends in a toast instead of a crash.
			Toast.makeText(activity, "Sequence not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}
