package ch.sysatec.kart.sequencer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.KartSequence.Instruction.OpCode;
import ch.sysatec.kart.KartSequence.RegisterInstruction;
import ch.sysatec.kart.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Adapter that lists the instructions of a KartSequence. It starts with an empty sequence, and
 * every method that changes or replaces the sequence calls notifyDataSetChanged so the list
 * redraws.
 */
public class SequenceListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private KartSequence sequence = new KartSequence();
	
	public SequenceListAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return sequence.size();
	}

	@Override
	public Object getItem(int position) {
		return sequence.getInstruction(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after an insert or removal.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		SequenceViewCell cell;
		
		/* No view available -> inflate a new one
		 */
		if (view == null) {
			// The child views are looked up once and kept in the tag, so recycled rows skip
			// findViewById.
			view = inflater.inflate(R.layout.sequencer_list_item_layout, null);
			cell = new SequenceViewCell();
			cell.index = (TextView) view.findViewById(R.id.index);
			cell.icon = (ImageView) view.findViewById(R.id.icon);
			cell.opcode = (TextView) view.findViewById(R.id.opcode);
			cell.operand = (TextView) view.findViewById(R.id.operand);
			view.setTag(cell);
		} else {
			cell = (SequenceViewCell) view.getTag();
		}
		
		/* Fill in the cell content
		 */
		cell.index.setText(String.valueOf(position));
		
		Instruction instruction = sequence.getInstruction(position);
		switch (instruction.getOpCode()) {
		
		case NOP:
			cell.icon.setImageResource(R.drawable.ic_sequencer_nop);
			cell.opcode.setText("No operation");
			cell.operand.setText("-");
			break;
			
		case SET_SPEED:
			cell.icon.setImageResource(R.drawable.ic_sequencer_set_speed);
			cell.opcode.setText("Set speed to:");
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
			
		case SET_ANGLE:
			cell.icon.setImageResource(R.drawable.ic_sequencer_set_angle);
			cell.opcode.setText("Set steering angle to:");
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
			
		case DRIVE_LEDS:
			cell.icon.setImageResource(R.drawable.ic_sequencer_drive_leds);
			cell.opcode.setText("Set LED outputs to:");
			String driveLedText = "";
			// Prints bits 0 to 3, lowest first; operand 5 shows " 1 0 1 0". Bits above 3 are not
			// shown.
			for (int i = 0 ; i < 4 ; i++) {
				if ((instruction.getOperand() & (1<<i)) != 0)
					driveLedText += " 1";
				else
					driveLedText += " 0";
			}
			cell.operand.setText(driveLedText);
			break;

		case SET_LED:
			cell.icon.setImageResource(R.drawable.ic_sequencer_set_led);
			cell.opcode.setText("Turn LED on:");
			String setLedText = "INVALID";
			// The operand must be a single-bit mask; only 1, 2, 4 and 8 map to an LED, so 0 or a
			// combination such as 3 shows INVALID.
			switch (instruction.getOperand()) {
			case 1:
				setLedText = "LED 0";
				break;
			case 2:
				setLedText = "LED 1";
				break;
			case 4:
				setLedText = "LED 2";
				break;
			case 8:
				setLedText = "LED 3";
				break;
			}
			cell.operand.setText(setLedText);
			break;
			
		case CLEAR_LED:
			cell.icon.setImageResource(R.drawable.ic_sequencer_clear_led);
			cell.opcode.setText("Turn LED off:");
			String clearLedText = "INVALID";
			// Same single-bit mask rule as SET_LED.
			switch (instruction.getOperand()) {
			case 1:
				clearLedText = "LED 0";
				break;
			case 2:
				clearLedText = "LED 1";
				break;
			case 4:
				clearLedText = "LED 2";
				break;
			case 8:
				clearLedText = "LED 3";
				break;
			}
			cell.operand.setText(clearLedText);
			break;
			
		case RUN_DISTANCE:
			cell.icon.setImageResource(R.drawable.ic_sequencer_run_distance);
			cell.opcode.setText("Run distance (pulses):");
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
			
		case RUN_FOR:
			cell.icon.setImageResource(R.drawable.ic_sequencer_run_for);
			cell.opcode.setText("Run for (milliseconds):");
			// The operand counts 10 ms units, so 25 is shown as 250.
			cell.operand.setText(String.valueOf(instruction.getOperand()*10));
			break;

		case MODIFY_REGISTER:
			// Requires every MODIFY_REGISTER instruction to be a RegisterInstruction, or the cast
			// throws ClassCastException.
			RegisterInstruction regInstruction = (RegisterInstruction)instruction;
			cell.icon.setImageResource(R.drawable.ic_sequencer_register);
			switch (regInstruction.getRegisterOpcode()) {
			case REGISTER_SET:
				cell.opcode.setText("Set Register to:");
				break;
				
			case REGISTER_ADD:
				cell.opcode.setText("Add to Register:");
				break;
				
			case REGISTER_SUB:
				cell.opcode.setText("Subtract from Register:");
				break;
			}
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
			
		case GOTO_IF_REG_NZ:
			cell.icon.setImageResource(R.drawable.ic_sequencer_goto);
			cell.opcode.setText("Goto sequence position:");
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
		
		default:
			// Opcodes without a dedicated case fall back to the enum name and raw operand.
			cell.opcode.setText(instruction.getOpCode().toString());
			cell.operand.setText(String.valueOf(instruction.getOperand()));
			break;
		}
		
		return view;
	}

	/**
	 * Returns the instruction at the given position in the sequence.
	 */
	public Instruction getInstruction(int index) {
		return sequence.getInstruction(index);
	}

	/**
	 * Appends an instruction in the sequences.
	 * @param opcode the operation code of thne instruction.
	 * @param operand the operand of the instruction.
	 * @return the position of the new added instruction in the sequence.
	 */
	public int addInstruction(OpCode opcode, short operand) {
		sequence.addInstruction(opcode, operand);
		notifyDataSetChanged();
		// Read after appending, so size - 1 is the index of the new instruction.
		return sequence.size()-1;
	}

	/**
	 * Appends an instruction in the sequences.
	 * @param instruction the instruction to append
	 * @return the position of the new added instruction in the sequence.
	 */
	public int addInstruction(Instruction instruction) {
		sequence.addInstruction(instruction);
		notifyDataSetChanged();
		return sequence.size()-1;
	}

	/**
	 * Inserts an instruction at the given position in the sequences.
	 * @param index the position where to insert the instruction.
	 * @param instruction the instruction to insert.
	 */
	public void insertInstruction(int index, Instruction instruction) {
		sequence.insertInstruction(index, instruction);
		notifyDataSetChanged();
	}

	/**
	 * Removes an instruction from a sequence.
	 * @param index the position in the sequence of the instruction to remove.
	 */
	public void removeInstruction(int index) {
		sequence.removeInstruction(index);
		notifyDataSetChanged();
	}

	/**
	 * Saves the current sequence to a file.
	 * @param filename the file name to save the sequence under.
	 * @param context the application context to access the file system.
	 * @throws IOException if writing to file system failed.
	 */
	public void saveSequence(String filename, Context context) throws IOException {
		sequence.save(filename, context);
	}

	/**
	 * Loads the current sequence from a file.
	 * @param sequenceFile the name of the sequence file to load.
	 * @param context the application context to access the file system.
	 * @throws IOException if reading to file system failed.
	 * @throws XmlPullParserException if the XML sequence is badly formed.
	 */
	public void loadSequence(String sequenceFile, Context context) throws IOException, XmlPullParserException {
		// If loading throws, the previous sequence stays in place and no refresh happens.
		this.sequence = KartSequence.load(sequenceFile, context);
		notifyDataSetChanged();
	}

	/**
	 * Saves the current sequence to a bundle.
	 */
	public void saveSequenceToBundle(Bundle bundle) {
		this.sequence.saveToBundle(bundle);
	}

	/**
	 * Restores the current sequence from a bundle.
	 */
	public void loadSequenceFromBundle(Bundle bundle) {
		// The whole sequence object is replaced, not merged with the current one.
		sequence = KartSequence.loadFromBundle(bundle);
		notifyDataSetChanged();
	}

	/**
	 * Runs the current sequence on the kart.
	 * @return true if the sequence is not empty and was started.
	 */
	public boolean run(Kart kart) {
		// An empty sequence is never sent to the kart.
		if (sequence.size() > 0) {
			kart.run(sequence);
			return true;
		} else {
			return false;
		}
	}

}
