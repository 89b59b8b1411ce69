/*
 * Opens an editor for the tapped row: it looks up the step at the tapped adapter position and
 * passes it to the sequencer's edit dialog.
 */
package kart.app.core.ui.sequencer;

import android.view.View;
import android.widget.AdapterView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Opens the editor of the tapped step.
 */
public class SequenceItemClickListener implements AdapterView.OnItemClickListener
{
	private final SequencerActivity activity;

	public SequenceItemClickListener(final SequencerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final Instruction step = SequencerActivity.getSequenceAdapter(activity).getInstruction(position);
		// A position with no instruction opens no editor.
		if (step != null) SequencerActivity.showEditDialog(activity, step);
	}
}
