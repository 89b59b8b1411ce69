package kart.app.core.ui.sequencer;

import android.content.DialogInterface;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Base of the editor dialogs' dismiss listeners: stores the edited value in the step and
 * refreshes the list.
 */
abstract class InstructionDismissListener implements DialogInterface.OnDismissListener
{
	private final SequencerActivity activity;
	final Instruction step;

	InstructionDismissListener(final SequencerActivity activity, final Instruction step)
	{
		this.activity = activity;
		this.step = step;
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		store();
		SequencerActivity.getSequenceAdapter(activity).notifyDataSetChanged();
	}

	/** Writes the editor's value into the step. */
	abstract void store();
}
