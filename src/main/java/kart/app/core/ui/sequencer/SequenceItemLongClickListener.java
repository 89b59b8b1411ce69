package kart.app.core.ui.sequencer;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Takes the long-pressed step out of the list and starts dragging it; a drop outside the list
 * leaves it deleted.
 */
public class SequenceItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	private final SequencerActivity activity;
	private final ListView listView;

	public SequenceItemLongClickListener(final SequencerActivity activity, final ListView listView)
	{
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final Instruction step = SequencerActivity.getSequenceAdapter(activity).getInstruction(position);
		SequencerActivity.getSequenceAdapter(activity).removeInstruction(position);

		final ClipData data = new ClipData(Instruction.class.getCanonicalName(),
				new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, new ClipData.Item(step.toString()));
		// The shadow is the pressed row itself; getChildAt(position) would count from the first
		// visible row and miss it once the list has scrolled.
		listView.startDrag(data, new View.DragShadowBuilder(view), null, 0);
		return true;
	}
}
