/*
 * Closes the value editor's dialog when the keyboard reports the Done action. Dismissing the
 * dialog lets the dialog's dismissal handling store the typed value.
 */
package kart.app.core.ui.sequencer;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Closes the value editor when the keyboard's Done key is hit.
 */
public class ValueEditorActionListener implements TextView.OnEditorActionListener
{
	private final AlertDialog dialog;

	public ValueEditorActionListener(final SequencerActivity activity, final AlertDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
	{
		// Only the Done action is consumed.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			dialog.dismiss();
			return true;
		}
		// False leaves other editor actions, and key events with no action, to the text view's
		// default handling.
		return false;
	}
}
