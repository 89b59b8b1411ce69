package ch.sysatec.kart.sequencer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import ch.sysatec.kart.KartSequence.RegisterInstruction;
import ch.sysatec.kart.R;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The sequencer allows to compose a list of steps (or instructions) with the
 * kart executing always the same sequence.
 * <p/>
 * The instructions list is composed by clicking buttons. In order to edit
 * an instruction, just click on it and change the operand. To delete an
 * instruction, drag it out of the list.
 * <p/>
 * By using the menu, one can play a sequence or save/load it to/from
 * a file.
 */
public class SequencerActivity extends AbstractKartControlActivity
{
  /** The adapter managing the kart sequence */
  private SequenceListAdapter sequenceListAdapter;
  /** A dialog use to inform the user that the kart is busy playing a sequence */
  private AlertDialog busyDialog;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set the title and the view
    setTitle("Sequencer");
    setContentView(R.layout.sequencer_layout);

    // Create the sequence list adapter
    sequenceListAdapter = new SequenceListAdapter(this);
    // The sequence is restored from the saved state here and again in onRestoreInstanceState,
    // which runs after onCreate with the same bundle.
    sequenceListAdapter.loadSequenceFromBundle(savedInstanceState);

    // Assign the sequence adapter to the list view
    final ListView listView = (ListView) findViewById(R.id.sequenceListView);
    listView.setAdapter(sequenceListAdapter);

    // When an item of the list is selected, start the corresponding editor
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        KartSequence.Instruction instruction = sequenceListAdapter.getInstruction(position);

        // A position with no instruction opens no editor.
        if (instruction != null) editInstruction(instruction);
      }
    });

    // Assign the drag start listener to the list view
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        // Retrieve the instruction to be removed
        KartSequence.Instruction instruction = sequenceListAdapter.getInstruction(position);
        // and remove it.
        sequenceListAdapter.removeInstruction(position);
        // The instruction leaves the list as soon as the drag starts. If it is dropped outside the
        // list, or the drop is rejected, it stays removed, and that is how deletion works.
        sequenceListAdapter.notifyDataSetChanged();

        // Prepare the item to be dragged, containing the current selected
        // instruction
        ClipData.Item item = new ClipData.Item(instruction.toString());
        // Create the dragged object with this item.
        ClipData data = new ClipData(KartSequence.Instruction.class.getCanonicalName(),
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        // And start dragging
        listView.startDrag(data, new View.DragShadowBuilder(view), null, 0);

        // Indicate that the action has been consumed
        return true;
      }
    });

    // Assign the drop listener to the list view
    listView.setOnDragListener(new View.OnDragListener()
    {
      public boolean onDrag(View view, DragEvent dragEvent)
      {
        switch (dragEvent.getAction())
        {

          case DragEvent.ACTION_DRAG_STARTED:
          {
            // Check if the dragged content is a sequence instruction
            ClipDescription clipDesc = dragEvent.getClipDescription();

            // Returning false here means this listener gets no further events for that drag,
            // including the drop. Drags from other sources with a different label are ignored.
            return clipDesc != null && clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                    KartSequence.Instruction.class.getCanonicalName().equals(clipDesc.getLabel());
          }

          case DragEvent.ACTION_DRAG_LOCATION:
            // Returning true keeps this listener taking part while the drag moves over the list.
            return true;

          case DragEvent.ACTION_DRAG_ENTERED:
          case DragEvent.ACTION_DRAG_EXITED:
          case DragEvent.ACTION_DRAG_ENDED:
            return false;

          case DragEvent.ACTION_DROP:
          {
            // Retrieve the dragged item
            ClipData clipData = dragEvent.getClipData();
            // Only a clip with exactly one item is accepted, matching what the long-click listener
            // creates.
            if (clipData != null && clipData.getItemCount() == 1)
            {
              ClipData.Item item = clipData.getItemAt(0);
              if (item != null)
              {
                KartSequence.Instruction draggedInstruction =
                        KartSequence.Instruction.fromString(item.getText().toString());

                // If the text cannot be parsed back, the drop is rejected and the instruction
                // removed at the long click is not restored.
                if (draggedInstruction != null)
                {
                  // Find out the number of the item under the point of
                  // the drop
                  for (int i = 0; i < sequenceListAdapter.getCount(); i++)
                  {
                    // Get the view of the item
                    View itemView = listView.getChildAt(i);

                    // If there is a span in the list (i. e. empty space)
                    // the view will be null
                    if (itemView != null && itemView.getVisibility() == View.VISIBLE)
                    {
                      // Check if the drop place is on the view
                      int y = (int) dragEvent.getY();
                      // Both comparisons are strict, so a drop exactly on the border between two
                      // rows matches neither row and falls through to the append below.
                      if (itemView.getBottom() > y && itemView.getTop() < y)
                      {
                        // and insert the instruction
                        sequenceListAdapter.insertInstruction(listView.getFirstVisiblePosition() + i, draggedInstruction);

                        return true;
                      }
                    }
                  }

                  // No match ? We will insert the instruction at the end
                  // of the list
                  sequenceListAdapter.addInstruction(draggedInstruction);

                  // Dropping below the last row, or onto empty space, appends the instruction.
                  return true;
                }
              }
            }

            return false;
          }

          default:
            return false;
        }
      }
    });

    // Assign a click listener to the set_drive button
    findViewById(R.id.set_drive).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new SET_SPEED instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.SET_SPEED,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            // Posted so it runs after this click handler returns, once the list has picked up the
            // new row. getCount() - 1 is then the row that was just added.
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // SET_SPEED goes through the opcode dispatch in editInstruction. The other buttons call
        // their editor directly.
        editInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the set_angle button
    findViewById(R.id.set_angle).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new SET_ANGLE instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.SET_ANGLE,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editValueInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the leds button
    findViewById(R.id.drive_leds).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new DRIVE_LEDS instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.DRIVE_LEDS,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editDriveLedsInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the set led button
    findViewById(R.id.set_led).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new SET_LED instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.SET_LED,
                (short) 1);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editSetClearLedInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the clear led button
    findViewById(R.id.clear_led).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new CLEAR_LED instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.CLEAR_LED,
                (short) 1);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editSetClearLedInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the run distance button
    findViewById(R.id.run_distance).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new RUN_DISTANCE instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.RUN_DISTANCE,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editValueInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the run for button
    findViewById(R.id.run_for).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new RUN_FOR instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.RUN_FOR,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editValueInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the goto button
    findViewById(R.id.goto_).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new GOTO_IF_REG_NZ instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(KartSequence.Instruction.OpCode.GOTO_IF_REG_NZ,
                (short) 0);

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editValueInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Assign a click listener to the register button
    findViewById(R.id.register).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Add a new REGISTER instruction into the list
        int instructionPosition = sequenceListAdapter.addInstruction(
                new KartSequence.RegisterInstruction(KartSequence.RegisterInstruction.RegisterOpCode.REGISTER_SET,
                        (short) 0)
        );

        // Scroll to the last element
        listView.post(new Runnable()
        {
          public void run()
          {
            listView.setSelection(listView.getCount() - 1);
          }
        });

        // Edit the instruction
        editRegisterInstruction(sequenceListAdapter.getInstruction(instructionPosition));
      }
    });

    // Construct the busy dialog shown when playing a sequence and which
    // is disabling further modifications to the list
    View dialogView = getLayoutInflater().inflate(R.layout.sequencer_busy_layout, null);
    // The dialog cannot be cancelled, so only the stop button or sequenceCompleted() closes it.
    // This keeps the list from being edited while the kart runs.
    busyDialog = new AlertDialog.Builder(this).setView(dialogView)
            // This dialog is not cancelable, one cannot press back
            // to get out of it.
            .setCancelable(false).create();
    // Add a stop sequence button to the dialog, and make sure to
    // cancel the dialog once the button is hit.
    dialogView.findViewById(R.id.btStopSequence).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The running sequence is cancelled first, then the dialog is closed.
        kart.cancelRunningSequence();
        busyDialog.cancel();
      }
    });
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    // Reload the sequence
    sequenceListAdapter.loadSequenceFromBundle(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Store the sequence
    sequenceListAdapter.saveSequenceToBundle(outState);
  }

  /**
   * Populate the menu ({@link ch.sysatec.kart.R.menu#sequencer_menu})
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.sequencer_menu, menu);
    return true;
  }

  /**
   * Called when a menu item is selected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_play:
        playSequence();
        break;

      case R.id.menu_load:
        loadSequence();
        break;

      case R.id.menu_save:
        saveSequence();
        break;
    }

    // Returning true consumes every menu item, including ids not handled above.
    return true;
  }

  /**
   * The user asked to play a sequence
   */
  private void playSequence()
  {
    // Show the dialog indicating that the kart is busy
    busyDialog.show();

    // and start the sequence; an empty one is not run, so the dialog closes again
    if (!sequenceListAdapter.run(kart))
      busyDialog.dismiss();
  }

  /**
   * Save a sequence to a file
   */
  private void saveSequence()
  {
    // Create an edit text field for asking a user the sequence name
    final EditText sequenceName = new EditText(this);
    AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Choose Name for Sequence...")
            .setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                try
                {
                  sequenceListAdapter.saveSequence(sequenceName.getText().toString(), SequencerActivity.this);
                }
                catch (IOException | IllegalArgumentException e)
                {
                  // A name with a path separator or a failed write leaves the sequence unsaved.
                  Toast.makeText(SequencerActivity.this, "Sequence not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
                  e.printStackTrace();
                }
              }
            }).setNegativeButton("Cancel", null)
            // Adjust the layout so that the text edit has a margin
            // on each side
            .create();

    // 25 dp is converted to pixels; for example, at density 2.0 the margin is 50 px on each side.
    float scale = getResources().getDisplayMetrics().density;
    int margin = (int) (25 * scale);
    dlg.setView(sequenceName, margin, 0, margin, 0);
    // The keyboard is shown at once because the name can only be typed.
    dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dlg.show();
  }

  /**
   * Ask the user to choose which sequence to load
   */
  private void loadSequence()
  {
    // Get the name of all available sequences, if no sequence
    // is available, show a message
    final String[] sequenceFiles = KartSequence.availableSequences(this);
    // An empty result only shows a toast, and no selection dialog is opened.
    if (sequenceFiles.length < 1)
    {
      Toast.makeText(this, "No sequence found !", Toast.LENGTH_LONG).show();
    }
    else
    {
      new AlertDialog.Builder(this).setTitle("Select Sequence...")
              .setItems(sequenceFiles, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dlg, int which)
                {
                  try
                  {
                    // "which" indexes the same array that was given to setItems, so it always
                    // names a listed file.
                    sequenceListAdapter.loadSequence(sequenceFiles[which], SequencerActivity.this);
                  }
                  catch (IOException e)
                  {
                    Toast.makeText(SequencerActivity.this, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                  }
                  catch (XmlPullParserException e)
                  {
                    Toast.makeText(SequencerActivity.this, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                  }
                }
              }).create().show();
    }
  }

  /**
   * Select the dialog for editing an instruction of a certain kind
   *
   * @param instruction The instruction to edit
   */
  private void editInstruction(Instruction instruction)
  {
    // Depending of the operation code of an instruction, a specific editor has
    // to be created.
    switch (instruction.getOpCode())
    {
      // Opcodes not listed here open no editor.
      case SET_SPEED:
        editSetSpeedInstruction(instruction);
        break;

      case DRIVE_LEDS:
        editDriveLedsInstruction(instruction);
        break;

      case SET_LED:
      case CLEAR_LED:
        editSetClearLedInstruction(instruction);
        break;

      case RUN_DISTANCE:
      case SET_ANGLE:
      case RUN_FOR:
      case GOTO_IF_REG_NZ:
        editValueInstruction(instruction);
        break;

      case MODIFY_REGISTER:
        editRegisterInstruction(instruction);
        break;
    }
  }

  /**
   * Edit the SET_SPEED instruction
   *
   * @param instruction The instruction to edit
   */
  private void editSetSpeedInstruction(Instruction instruction)
  {
    // Create a dialog containing a seekbar for selecting a speed
    View editorLayout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_speed_layout, null);
    final AlertDialog dlg = new AlertDialog.Builder(this).setView(editorLayout).create();

    // Put the speed value and configure the seekbar
    final TextView setSpeedDisplay = (TextView) editorLayout.findViewById(R.id.set_speed_display);
    // The label shows the stored speed itself, without the seek bar offset.
    setSpeedDisplay.setText(String.valueOf(instruction.getOperand()));

    final SeekBar setSpeedControl = (SeekBar) editorLayout.findViewById(R.id.set_speed_seekbar);
    setSpeedControl.setProgress(instruction.getOperand() + 15);
    setSpeedControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        short speed = (short) (progress - 15);
        // Update the displayed value at every change
        setSpeedDisplay.setText(String.valueOf(speed));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Once the user has finished the slide, close the editor
        dlg.dismiss();
      }
    });

    // When the dialog is dismissed (i.e. the user has chosen a speed),
    // store the selected value.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // Get the selected position from the seekbar and set the instruction
        // operand.
        instruction.setOperand((short) (setSpeedControl.getProgress() - 15));
        // Causing the view display to update
        sequenceListAdapter.notifyDataSetChanged();
      }
    });

    dlg.show();
  }

  /**
   * Edit integer values
   *
   * @param instruction The instruction to edit
   */
  private void editValueInstruction(Instruction instruction)
  {
    // Create a dialog containing a text edit field
    View editorLayout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_value_layout, null);
    final AlertDialog dlg = new AlertDialog.Builder(this).setView(editorLayout).create();

    // Choose the correct message depending on the opcode
    TextView text = (TextView) editorLayout.findViewById(R.id.text);
    switch (instruction.getOpCode())
    {
      case GOTO_IF_REG_NZ:
        text.setText("Goto sequence position:");
        break;

      case RUN_DISTANCE:
        text.setText("Run distance (pulses):");
        break;

      case RUN_FOR:
        text.setText("Run for (milliseconds):");
        break;
    }

    // Put the value and configure the text edit field
    final EditText setAngleControl = (EditText) editorLayout.findViewById(R.id.set_angle_textedit);

    // With RUN_FOR, the time is represented by multiples of 10ms
    if (instruction.getOpCode() == KartSequence.Instruction.OpCode.RUN_FOR)
      setAngleControl.setText(String.valueOf(instruction.getOperand() * 10));
    else
      setAngleControl.setText(String.valueOf(instruction.getOperand()));

    // Selecting all on focus makes typing replace the old value instead of appending to it.
    setAngleControl.setSelectAllOnFocus(true);
    setAngleControl.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
      {
        // Hitting the OK button on the virtual keyboard closes the editor
        if (i == EditorInfo.IME_ACTION_DONE)
        {
          dlg.dismiss();

          return true;
        }
        else
          return false;
      }
    });

    // When the dialog is dismissed (i.e. the user has chosen a value),
    // store the selected value.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // An unparsable entry keeps the previous operand
        try
        {
          if (instruction.getOpCode() == KartSequence.Instruction.OpCode.RUN_FOR)
            instruction.setOperand((short) (Integer.parseInt(setAngleControl.getText().toString()) / 10));
          else
            instruction.setOperand(Short.parseShort(setAngleControl.getText().toString()));
        }
        catch (NumberFormatException e)
        {
          e.printStackTrace();
        }
        // Causing the view display to update
        sequenceListAdapter.notifyDataSetChanged();
      }
    });

    // Shows the keyboard as soon as the dialog opens, since the value can only be typed.
    dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dlg.show();
  }

  /**
   * Edit the DRIVE_LEDS instruction
   *
   * @param instruction The instruction to edit
   */
  private void editDriveLedsInstruction(final Instruction instruction)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // Inflate the layout and set it as this view
    LayoutInflater inflater = getLayoutInflater();
    View menuView = inflater.inflate(R.layout.sequencer_edit_drive_leds_layout, null);
    builder.setView(menuView);
    final AlertDialog dlg = builder.create();

    // The check boxes are related to bits in the operand value
    // Create the check boxes and set the initial values according to the
    // operand
    final CheckBox led0 = (CheckBox) menuView.findViewById(R.id.led0);
    // Bit 0 is led0 up to bit 3, which is led3. For example, operand 0x05 checks led0 and led2.
    led0.setChecked((instruction.getOperand() & 0x01) != 0);

    final CheckBox led1 = (CheckBox) menuView.findViewById(R.id.led1);
    led1.setChecked((instruction.getOperand() & 0x02) != 0);

    final CheckBox led2 = (CheckBox) menuView.findViewById(R.id.led2);
    led2.setChecked((instruction.getOperand() & 0x04) != 0);

    final CheckBox led3 = (CheckBox) menuView.findViewById(R.id.led3);
    led3.setChecked((instruction.getOperand() & 0x08) != 0);

    // After the dialog is dismissed, the instruction operand is updated.
    // The instruction is also notified to be modified.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // The operand is rebuilt from zero, so bits above 0x08 are dropped. For example, led1 plus
        // led3 gives 0x0A.
        short newOperand = 0;
        if (led0.isChecked()) newOperand |= 0x01;
        if (led1.isChecked()) newOperand |= 0x02;
        if (led2.isChecked()) newOperand |= 0x04;
        if (led3.isChecked()) newOperand |= 0x08;
        instruction.setOperand(newOperand);
        sequenceListAdapter.notifyDataSetChanged();
      }
    });

    dlg.show();
  }

  /**
   * Edit the SET_LED/CLEAR_LED instructions
   *
   * @param instruction The instruction to edit
   */
  private void editSetClearLedInstruction(Instruction instruction)
  {
    // Create a dialog containing radio buttons for selecting a LED
    View editorLayout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_clear_led_layout, null);
    final AlertDialog dlg = new AlertDialog.Builder(this).setView(editorLayout).create();

    // Choose the correct message depending on the opcode
    if (instruction.getOpCode() == KartSequence.Instruction.OpCode.CLEAR_LED)
    {
      TextView text = (TextView) editorLayout.findViewById(R.id.text);
      text.setText("Turn LED off:");
    }

    // Get the radio buttons instances
    final RadioButton led0 = (RadioButton) editorLayout.findViewById(R.id.led0);
    final RadioButton led1 = (RadioButton) editorLayout.findViewById(R.id.led1);
    final RadioButton led2 = (RadioButton) editorLayout.findViewById(R.id.led2);
    final RadioButton led3 = (RadioButton) editorLayout.findViewById(R.id.led3);

    // Set the initial value
    switch (instruction.getOperand())
    {
      // The default label shares the 0x01 branch. Any operand that is not one of the four single
      // bits, for example 0 or 0x03, preselects the first LED, and dismissing without a change
      // then stores 0x01.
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

    // As soon as the selection changes a new value has been selected by
    // the user and the dialog can be dismissed.
    RadioGroup ledGroup = (RadioGroup) editorLayout.findViewById(R.id.led_group);
    ledGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int i)
      {
        // Any change of selection closes the editor at once. Closing it by other means still
        // stores the preselected LED.
        dlg.dismiss();
      }
    });

    // After the dialog is dismissed, the instruction operand is updated.
    // The instruction is also notified to be modified.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        // One radio button is always checked because of the initial selection, so one of these
        // branches always runs.
        if (led0.isChecked()) instruction.setOperand((short) 0x01);
        else if (led1.isChecked()) instruction.setOperand((short) 0x02);
        else if (led2.isChecked()) instruction.setOperand((short) 0x04);
        else if (led3.isChecked()) instruction.setOperand((short) 0x08);
        sequenceListAdapter.notifyDataSetChanged();
      }
    });

    dlg.show();
  }

  private void editRegisterInstruction(final Instruction instruction)
  {
    // Instructions with any other opcode open no editor. The cast below relies on this check.
    if (instruction.getOpCode() == KartSequence.Instruction.OpCode.MODIFY_REGISTER)
    {
      final RegisterInstruction regInstruction = (RegisterInstruction) instruction;

      View editorLayout = getLayoutInflater().inflate(R.layout.sequencer_edit_register, null);
      final AlertDialog dlg = new AlertDialog.Builder(this).setView(editorLayout).create();

      final RadioButton setRadioButton = (RadioButton) editorLayout.findViewById(R.id.setRadioButton);
      final RadioButton addRadioButton = (RadioButton) editorLayout.findViewById(R.id.addRadioButton);
      final RadioButton subRadioButton = (RadioButton) editorLayout.findViewById(R.id.subRadioButton);
      final EditText valueText = (EditText) editorLayout.findViewById(R.id.valueText);

      // Set initial values from instruction
      switch (regInstruction.getRegisterOpcode())
      {
        case REGISTER_SET:
          setRadioButton.setChecked(true);
          break;

        case REGISTER_ADD:
          addRadioButton.setChecked(true);
          break;

        case REGISTER_SUB:
          subRadioButton.setChecked(true);
          break;
      }
      valueText.setText(String.valueOf(regInstruction.getOperand()));
      valueText.setSelectAllOnFocus(true);
      valueText.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
        {
          if (i == EditorInfo.IME_ACTION_DONE)
          {
            dlg.dismiss();

            return true;
          } else return false;
        }
      });

      // After the dialog is dismissed, the instruction operand is updated.
      // The instruction is also notified to be modified.
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          // The radio buttons decide the register operation. If none is checked, REGISTER_SUB is
          // stored.
          if (setRadioButton.isChecked())
            regInstruction.setRegisterOpcode(RegisterInstruction.RegisterOpCode.REGISTER_SET);
          else if (addRadioButton.isChecked())
            regInstruction.setRegisterOpcode(RegisterInstruction.RegisterOpCode.REGISTER_ADD);
          else
            regInstruction.setRegisterOpcode(RegisterInstruction.RegisterOpCode.REGISTER_SUB);

          // An unparsable entry keeps the previous operand
          try
          {
            // Values outside the short range or an empty field throw, and the previous operand is
            // kept.
            instruction.setOperand(Short.parseShort(valueText.getText().toString()));
          }
          catch (NumberFormatException e)
          {
            e.printStackTrace();
          }
          sequenceListAdapter.notifyDataSetChanged();
        }
      });

      dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dlg.show();
    }
  }

  /**
   * A lost connection closes this screen. It does not react to steering, battery or message
   * events; sequenceCompleted hides the busy dialog.
   */
  @Override
  public void connectionStatusChanged(Kart k, boolean connected)
  {
    if (!connected)
      finish();
  }

  @Override
  public void steeringPositionChanged(Kart k, int steeringPosition, float scaledSteeringPosition)
  {
  }

  @Override
  public void steeringPositionReachedChanged(Kart k, boolean reached)
  {
  }

  @Override
  public void batteryVoltageChanged(Kart k, float voltage)
  {
  }

  @Override
  public void message(Kart k, String message)
  {
  }

  @Override
  public void sequenceCompleted(Kart k)
  {
    // When the kart has finished playing the current sequence,
    // hide the dialog
    if (busyDialog.isShowing())
      busyDialog.dismiss();
  }
}
