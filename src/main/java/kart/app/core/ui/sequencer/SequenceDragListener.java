/*
 * Accepts drags of sequence steps onto the sequencer list and places each dropped step in the
 * list's adapter. A drag is accepted only when its clip is plain text labelled with the
 * Instruction class name, which is the label SequenceItemLongClickListener gives its clip. On
 * drop, the text is parsed back into a step. The step is inserted at the visible row under the
 * drop point, or appended when no row covers that point.
 */
package kart.app.core.ui.sequencer;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.sequencer.SequenceListAdapter;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Accepts dragged steps and inserts a dropped one at the row under the drop point, or appends it.
 */
public class SequenceDragListener implements View.OnDragListener
{
	private final SequencerActivity activity;
	private final ListView listView;

	public SequenceDragListener(final SequencerActivity activity, final ListView listView)
	{
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public boolean onDrag(final View view, final DragEvent event)
	{
		switch (event.getAction())
		{
		case DragEvent.ACTION_DRAG_STARTED:
		{
			final ClipDescription description = event.getClipDescription();
			// Returning false here turns down the whole drag, so this view gets no further events
			// for it, including the drop.
			return description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
					&& Instruction.class.getCanonicalName().equals(description.getLabel());
		}
		case DragEvent.ACTION_DRAG_LOCATION:
			// Returning true keeps the drag alive while it moves; the position itself is read only
			// at drop time.
			return true;
		case DragEvent.ACTION_DROP:
		{
			final ClipData data = event.getClipData();
			// Only a clip with exactly one non-null item is taken; any other clip rejects the drop
			// and inserts nothing.
			if (data == null || data.getItemCount() != 1 || data.getItemAt(0) == null)
			{
				return false;
			}
			// Text that Instruction.fromString cannot turn back into a step yields null and the
			// drop is refused.
			final Instruction step = Instruction.fromString(data.getItemAt(0).getText().toString());
			if (step == null)
			{
				return false;
			}
			final SequenceListAdapter adapter = SequencerActivity.getSequenceAdapter(activity);
			final int y = (int) event.getY();
			// Both row edges are compared strictly, so a drop exactly on the line between two rows
			// matches neither row and the step is appended. Example: with the first visible
			// position 4, a hit on child 2 inserts at 6.
			for (int i = 0; i < listView.getChildCount(); i++)
			{
				final View row = listView.getChildAt(i);
				// Child i shows the step at the first visible position + i.
				if (row.getVisibility() == View.VISIBLE && row.getBottom() > y && row.getTop() < y)
				{
					adapter.insertInstruction(listView.getFirstVisiblePosition() + i, step);
					return true;
				}
			}
			adapter.addInstruction(step);
			return true;
		}
		default:
			// Ended, entered, exited and any other actions are not handled here.
			return false;
		}
	}
}
