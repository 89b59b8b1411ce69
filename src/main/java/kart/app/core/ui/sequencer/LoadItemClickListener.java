/*
 * Handles a pick in the load dialog: the chosen index selects a name from the array given at
 * construction, and the sequence adapter loads the sequence with that name.
 */
package kart.app.core.ui.sequencer;

import android.content.DialogInterface;
import android.widget.Toast;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the sequence whose name was picked from the list.
 */
public class LoadItemClickListener implements DialogInterface.OnClickListener
{
	private final SequencerActivity activity;
	private final String[] names;

	public LoadItemClickListener(final SequencerActivity activity, final String[] names)
	{
		this.activity = activity;
		this.names = names;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		try
		{
			// which is used as an index into names, so the array must list the names in the same
			// order as the dialog's items.
			SequencerActivity.getSequenceAdapter(activity).loadSequence(names[which], activity);
		}
		catch (IOException e)
		{
			// Both I/O and XML parse failures are shown in a long toast with the exception message
			// and logged, not rethrown.
			Toast.makeText(activity, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			Toast.makeText(activity, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}
