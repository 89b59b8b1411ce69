package kart.app.core.ui.sequencer;

import android.view.View;
import android.widget.ListView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.solution.sequencer.SequencerActivity;

/**
 * Base of the sequencer buttons: appends an instruction, scrolls to it and opens its editor.
 */
abstract class AddInstructionClickListener implements View.OnClickListener
{
	final SequencerActivity activity;
	private final ListView listView;
	private final Instruction.OpCode opcode;
	private final short operand;

	AddInstructionClickListener(final SequencerActivity activity, final ListView listView, final Instruction.OpCode opcode,
			final short operand)
	{
		this.activity = activity;
		this.listView = listView;
		this.opcode = opcode;
		this.operand = operand;
	}

	@Override
	public void onClick(final View view)
	{
		final int position = SequencerActivity.getSequenceAdapter(activity).addInstruction(opcode, operand);
		// Posted so it runs once the list has picked up the new row.
		listView.post(new Runnable()
		{
			public void run()
			{
				listView.setSelection(listView.getCount() - 1);
			}
		});
		edit(SequencerActivity.getSequenceAdapter(activity).getInstruction(position));
	}

	/** Opens the editor of the new instruction. */
	abstract void edit(Instruction instruction);
}
