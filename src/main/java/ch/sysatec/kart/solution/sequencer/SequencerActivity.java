package ch.sysatec.kart.solution.sequencer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.sequencer.SequenceListAdapter;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import kart.app.core.ui.sequencer.AngleClickListener;
import kart.app.core.ui.sequencer.ClearLedClickListener;
import kart.app.core.ui.sequencer.ClearLedCheckedListener;
import kart.app.core.ui.sequencer.ClearLedDismissListener;
import kart.app.core.ui.sequencer.DriveClickListener;
import kart.app.core.ui.sequencer.DriveLedsClickListener;
import kart.app.core.ui.sequencer.GotoClickListener;
import kart.app.core.ui.sequencer.LedDialogDismissListener;
import kart.app.core.ui.sequencer.LoadItemClickListener;
import kart.app.core.ui.sequencer.RunDistanceClickListener;
import kart.app.core.ui.sequencer.RunForClickListener;
import kart.app.core.ui.sequencer.SaveClickListener;
import kart.app.core.ui.sequencer.SequenceDragListener;
import kart.app.core.ui.sequencer.SequenceItemClickListener;
import kart.app.core.ui.sequencer.SequenceItemLongClickListener;
import kart.app.core.ui.sequencer.SetLedClickListener;
import kart.app.core.ui.sequencer.SpeedDialogDismissListener;
import kart.app.core.ui.sequencer.SpeedSeekBarListener;
import kart.app.core.ui.sequencer.StopSequenceClickListener;
import kart.app.core.ui.sequencer.ValueDialogDismissListener;
import kart.app.core.ui.sequencer.ValueEditorActionListener;

import ch.sysatec.kart.solution.R;

/**
 * Activity that allows the user to create a sequence of commands for the Kart.
 */
public class SequencerActivity extends AbstractKartControlActivity
{
	/** ListView adapter */
	public SequenceListAdapter sequence;
	
	/** Dialog displayed when the sequence is running */
	public AlertDialog busyDialog;

	/**
	 * Shows the LED editor dialog.
	 * 
	 * @param step the step of interest
	 */
	public final void showLedDialog(final Instruction step)
	{
		// The four check boxes mirror bits 0 to 3 of the operand, so 0x05 checks led0 and led2 and
		// leaves led1 and led3 clear.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_drive_leds_layout, null);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		final CheckBox led0 = (CheckBox) layout.findViewById(R.id.led0);
		led0.setChecked((step.getOperand() & 0x01) != 0);
		final CheckBox led1 = (CheckBox) layout.findViewById(R.id.led1);
		led1.setChecked((step.getOperand() & 0x02) != 0);
		final CheckBox led2 = (CheckBox) layout.findViewById(R.id.led2);
		led2.setChecked((step.getOperand() & 0x04) != 0);
		final CheckBox led3 = (CheckBox) layout.findViewById(R.id.led3);
		led3.setChecked((step.getOperand() & 0x08) != 0);

		// The step is only updated from the check boxes when the dialog is dismissed, so every way
		// of closing it goes through this listener.
		dialog.setOnDismissListener(new LedDialogDismissListener(this, led0, led1, led2, led3, step));

		dialog.show();
	}

	/**
	 * Shows the step editor dialog.
	 * 
	 * @param step the step of interest
	 */
	public final void showEditDialog(final Instruction step)
	{
		// dispatch on the step type
		switch (step.getOpCode())
		{
		// RUN_DISTANCE, RUN_FOR and GOTO_IF_REG_NZ must agree with the labels chosen in
		// showSetValueDialog.
		case SET_ANGLE:
		case RUN_DISTANCE:
		case RUN_FOR:
		case GOTO_IF_REG_NZ:
		{
			showSetValueDialog(step);
			break;
		}
		// The speed editor uses the same 15 offset as the slider activity.
		case SET_SPEED:
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_speed_layout, null);
			builder.setView(layout);
			final AlertDialog dialog = builder.create();

			final TextView display = (TextView) layout.findViewById(R.id.set_speed_display);
			display.setText(String.valueOf(step.getOperand()));
			final SeekBar speedBar = (SeekBar) layout.findViewById(R.id.set_speed_seekbar);
			// A value of -15 puts the seek bar at 0, and 0 puts it at 15.
			speedBar.setProgress(step.getOperand() + 15);
			speedBar.setOnSeekBarChangeListener(new SpeedSeekBarListener(this, display, dialog));

			dialog.setOnDismissListener(new SpeedDialogDismissListener(this, step, speedBar));
			dialog.show();
			break;
		}
		case DRIVE_LEDS:
		{
			showLedDialog(step);
			break;
		}
		case SET_LED:
		case CLEAR_LED:
		{
			showSetClearLedDialog(step);
			break;
		}
		// Other steps, such as NOP and MODIFY_REGISTER, have no editor, and a click on them does nothing.
		default:
			break;
		}
	}

	/**
	 * Shows the LED editor dialog.
	 * 
	 * @param step the step of interest
	 */
	public final void showSetClearLedDialog(final Instruction step)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_clear_led_layout, null);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		// One layout serves both set and clear; only CLEAR_LED replaces the title text.
		if (step.getOpCode() == Instruction.OpCode.CLEAR_LED)
		{
			final TextView title = (TextView) layout.findViewById(R.id.text);
			title.setText("Turn LED off:");
		}

		final RadioButton led0 = (RadioButton) layout.findViewById(R.id.led0);
		final RadioButton led1 = (RadioButton) layout.findViewById(R.id.led1);
		final RadioButton led2 = (RadioButton) layout.findViewById(R.id.led2);
		final RadioButton led3 = (RadioButton) layout.findViewById(R.id.led3);
		
		// Only single-bit values select their own button. Any other value, including 0 or a
		// combination such as 0x03, falls through to default and checks led0.
		switch (step.getOperand())
		{
		default:
		case 0x01:
			led0.setChecked(true);
			break;
		case 0x02:
			led1.setChecked(true);
			break;
		case 0x04:
			led2.setChecked(true);
			break;
		case 0x08:
			led3.setChecked(true);
			break;
		}

		final RadioGroup group = (RadioGroup) layout.findViewById(R.id.led_group);
		group.setOnCheckedChangeListener(new ClearLedCheckedListener(this, dialog));
		
		dialog.setOnDismissListener(new ClearLedDismissListener(this, led0, step, led1, led2, led3));
		dialog.show();
	}

	/**
	 * Shows the editor dialog for steps that take a numeric value.
	 * 
	 * @param step the step of interest
	 */
	public final void showSetValueDialog(final Instruction step)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_value_layout, null);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		final TextView text = (TextView) layout.findViewById(R.id.text);
		// SET_ANGLE has no case here and keeps the text from the layout.
		switch (step.getOpCode())
		{
		case GOTO_IF_REG_NZ:
			text.setText("Goto sequence position:");
			break;
		case RUN_DISTANCE:
			text
					.setText("Run distance (pulses):");
			break;
		case RUN_FOR:
			text.setText("Run for (milliseconds):");
			break;
		}

		final EditText distance = (EditText) layout.findViewById(R.id.set_angle_textedit);
		// RUN_FOR shows ten times the stored value under the milliseconds label, so a stored 25
		// appears as "250".
		final int value = step.getOpCode() == Instruction.OpCode.RUN_FOR ? step.getOperand() * 10 : step.getOperand();
		distance.setText(String.valueOf(value));
		distance.setSelectAllOnFocus(true);
		distance.setOnEditorActionListener(new ValueEditorActionListener(this, dialog));
		
		dialog.setOnDismissListener(new ValueDialogDismissListener(this, step, distance));
		
		// This opens the keyboard together with the dialog so the number can be typed straight
		// away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.menu_play)
		{
			// The busy dialog opens before any check and is closed by sequenceCompleted or by its
			// stop button, or at once when the sequence is empty.
			busyDialog.show();
			// An empty sequence is not sent, and the kart skips the upload while a sequence runs.
			if (!this.sequence.run(this.kart))
				busyDialog.dismiss();
		}
		else if (item.getItemId() == R.id.menu_save)
		{
			final EditText name = new EditText(this);
			final DialogInterface.OnClickListener listener = new SaveClickListener(this, name);
			final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose Name for Sequence...").setPositiveButton("Save",
					listener).setNegativeButton("Cancel", null).create();
			// Converts 25 dp of side padding to pixels; at density 2.0 this gives 50 px.
			final int padding = (int)(25 * getResources().getDisplayMetrics().density);
			dialog.setView(name, padding, 0, padding, 0);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}
		else if (item.getItemId() == R.id.menu_load)
		{
			// Only files accepted by availableSequences are listed, shown without ".kartseq";
			// LoadItemClickListener receives the stripped names.
			final String[] list = KartSequence.availableSequences(this);
			if (list.length < 1)
			{
				Toast.makeText(this, "No sequence found !", Toast.LENGTH_LONG).show();
			}
			else
			{
				final DialogInterface.OnClickListener listener = new LoadItemClickListener(this, list);
				final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Select Sequence...").setItems(list, listener)
						.create();
				dialog.show();
			}
		}
		// True is returned for every item, so every selection counts as handled here.
		return true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Each step is stored as its toString() form under the key "sequence". The same bundle is
		// later passed to the adapter's loadSequenceFromBundle.
		this.sequence.saveSequenceToBundle(outState);
	}

	/* Accessors used by the listener classes */

	public static SequenceListAdapter getSequenceAdapter(final SequencerActivity activity)
	{
		return activity.sequence;
	}

	/**
	 * These static helpers give the listener classes access to the activity's fields and dialogs.
	 */
	public static void showEditDialog(final SequencerActivity activity, final Instruction step)
	{
		activity.showEditDialog(step);
	}

	public static Kart getKart(final SequencerActivity activity)
	{
		return activity.kart;
	}

	public static void showSetValueDialog(final SequencerActivity activity, final Instruction step)
	{
		activity.showSetValueDialog(step);
	}

	public static AlertDialog getBusyDialog(final SequencerActivity activity)
	{
		return activity.busyDialog;
	}

	public static void showLedDialog(final SequencerActivity activity, final Instruction step)
	{
		activity.showLedDialog(step);
	}

	public static void showSetClearLedDialog(final SequencerActivity activity, final Instruction step)
	{
		activity.showSetClearLedDialog(step);
	}

	@Override
	public void sequenceCompleted(final Kart kart)
	{
		// The kart reporting the sequence done closes the busy dialog, whether the run ends or is
		// stopped.
		if (busyDialog.isShowing())
		{
			busyDialog.dismiss();
		}
	}

	@Override
	public void batteryVoltageChanged(final Kart kart, final float level)
	{
	}

	@Override
	public void steeringPositionChanged(final Kart kart, final int position, final float normalizedPosition)
	{
	}

	@Override
	public void message(final Kart kart, final String message)
	{
	}

	@Override
	public void connectionStatusChanged(final Kart kart, final boolean connected)
	{
		if (!connected)
		{
			finish();
		}
	}

	@Override
	public void steeringPositionReachedChanged(final Kart kart, final boolean reached)
	{
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Sequencer");
		setContentView(R.layout.sequencer_layout);

		this.sequence = new SequenceListAdapter(this);
		// On first launch savedInstanceState is null. On recreation this call runs, and
		// onRestoreInstanceState calls loadSequenceFromBundle again with the same bundle.
		this.sequence.loadSequenceFromBundle(savedInstanceState);

		final ListView listView = (ListView) findViewById(R.id.sequenceListView);
		listView.setAdapter(this.sequence);
		listView.setOnItemClickListener(new SequenceItemClickListener(this));
		listView.setOnItemLongClickListener(new SequenceItemLongClickListener(this, listView));
		listView.setOnDragListener(new SequenceDragListener(this, listView));

		findViewById(R.id.set_drive).setOnClickListener(new DriveClickListener(this, listView));
		findViewById(R.id.set_angle).setOnClickListener(new AngleClickListener(this, listView));
		findViewById(R.id.drive_leds).setOnClickListener(new DriveLedsClickListener(this, listView));
		findViewById(R.id.set_led).setOnClickListener(new SetLedClickListener(this, listView));
		findViewById(R.id.clear_led).setOnClickListener(new ClearLedClickListener(this, listView));
		findViewById(R.id.run_distance).setOnClickListener(new RunDistanceClickListener(this, listView));
		findViewById(R.id.run_for).setOnClickListener(new RunForClickListener(this, listView));
		findViewById(R.id.goto_).setOnClickListener(new GotoClickListener(this, listView));
		findViewById(R.id.register).setVisibility(View.GONE);

		final View v = getLayoutInflater().inflate(R.layout.sequencer_busy_layout, null);
		// Not cancelable, so the back key does not close it; it closes through the stop button or
		// sequenceCompleted.
		this.busyDialog = new AlertDialog.Builder(this).setView(v).setCancelable(false).create();
		v.findViewById(R.id.btStopSequence).setOnClickListener(new StopSequenceClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.sequencer_menu, menu);
		return true;
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.sequence.loadSequenceFromBundle(savedInstanceState);
	}
}
