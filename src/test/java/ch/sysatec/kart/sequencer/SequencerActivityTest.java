/*
 * Exercises the sequence editor screen from its buttons, list, menus and editor dialogs. The list
 * helper renders the adapter's instructions as one space-separated string, and each expectation
 * compares against that string. add presses a button and fills the editor dialog it opens. The
 * instruction is stored when that dialog is dismissed. The tests cover adding and editing steps,
 * drag to move or delete, and keeping the list across recreation. They also cover saving and
 * loading sequences by name, and playing a sequence on the dummy kart until it finishes or is
 * stopped.
 */
package ch.sysatec.kart.sequencer;

import static ch.sysatec.kart.ui.KartScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;
import ch.sysatec.kart.solution.ScreenOnDummyKart;
import ch.sysatec.kart.ui.KartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SequencerActivityTest {

    /**
     * Reads the adapter directly, not the visible rows, so rows scrolled off screen are included.
     * An empty list gives "".
     */
    private static String list(SequencerActivity screen) {
        SequenceListAdapter adapter = (SequenceListAdapter) ((ListView) screen.findViewById(R.id.sequenceListView)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            text.append(adapter.getInstruction(i)).append(' ');
        }
        return text.toString().trim();
    }

    /** Clicks the button, then sets the value in the editor it opened (speed bar or text) and closes it. */
    private static void add(SequencerActivity screen, int button, Integer speed, String text) {
        screen.findViewById(button).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        // The seek bar's progress is offset by 15 from the speed, so speed 5 sets progress 20 and
        // speed 0 sets progress 15.
        if (speed != null) ((SeekBar) editor.findViewById(R.id.set_speed_seekbar)).setProgress(speed + 15);
        if (text != null) ((EditText) editor.findViewById(R.id.set_angle_textedit)).setText(text);
        editor.dismiss();
        idle(10); // the editor stores its value when told of the dismissal
    }

    @Test
    public void buttonsAddAndEditTapEditsDragMovesOrDeletesRotationKeepsList() throws Exception {
        ActivityController<SequencerActivity> controller = KartScreens.start(SequencerActivity.class);
        SequencerActivity screen = controller.get();
        int[][] buttonEditors = {{R.id.set_drive, R.id.set_speed_seekbar}, {R.id.set_angle, R.id.set_angle_textedit},
                {R.id.drive_leds, R.id.led3}, {R.id.set_led, R.id.led_group}, {R.id.clear_led, R.id.led_group},
                {R.id.run_distance, R.id.set_angle_textedit}, {R.id.run_for, R.id.set_angle_textedit},
                {R.id.goto_, R.id.set_angle_textedit}, {R.id.register, R.id.valueText}};
        // Each button must open a showing dialog containing its editor view. Dismissing it
        // unchanged still appends one instruction with default values.
        for (int[] buttonEditor : buttonEditors) {
            screen.findViewById(buttonEditor[0]).performClick();
            Dialog editor = ShadowDialog.getLatestDialog();
            assertTrue(editor.isShowing());
            assertNotNull(editor.findViewById(buttonEditor[1]));
            editor.dismiss();
        }
        // SET_LED and CLEAR_LED default to mask 1. All other steps default to 0.
        idle(100);
        assertEquals("SET_SPEED:0 SET_ANGLE:0 DRIVE_LEDS:0 SET_LED:1 CLEAR_LED:1 RUN_DISTANCE:0 RUN_FOR:0 GOTO_IF_REG_NZ:0 "
                + "MODIFY_REGISTER:REGISTER_SET:0", list(screen));

        ListView listView = screen.findViewById(R.id.sequenceListView);
        // Tapping row 6, the RUN_FOR step, reopens its editor. The text 250 is listed as
        // RUN_FOR:25, so the stored value is the entered text divided by ten.
        listView.performItemClick(listView.getChildAt(6), 6, 6);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.set_angle_textedit)).setText("250");
        ShadowDialog.getLatestDialog().dismiss();
        idle(100);
        assertTrue(list(screen).contains("RUN_FOR:25 "));

        // Scrolled to the end, a long press takes the last row out; dropped on the first row shown, it goes there
        listView.setSelection(8);
        idle(100);
        listView.getChildAt(listView.getChildCount() - 1).performLongClick();
        assertFalse(list(screen).contains("MODIFY_REGISTER"));
        // The list's drag listener is read by reflection from the view's internal listener info,
        // because the test calls it directly instead of through a real drag.
        View.OnDragListener dropTarget = ReflectionHelpers.getField(ReflectionHelpers.getField(listView, "mListenerInfo"), "mOnDragListener");
        // The clip carries the instruction's text form, labelled with the Instruction class name
        // and typed as plain text.
        ClipData clip = new ClipData(KartSequence.Instruction.class.getCanonicalName(),
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("MODIFY_REGISTER:REGISTER_SET:0"));
        idle(100);
        int first = listView.getFirstVisiblePosition();
        // The list must still be scrolled, so that dropping on the first visible row tests an
        // index other than 0.
        assertTrue(first > 0);
        // The listener must accept DRAG_STARTED, or no drop would follow.
        assertTrue(dropTarget.onDrag(listView, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build()));
        View firstShown = listView.getChildAt(0);
        // The drop lands at the vertical middle of the first visible child, so the instruction
        // must be inserted at adapter position first.
        assertTrue(dropTarget.onDrag(listView, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setY((firstShown.getTop() + firstShown.getBottom()) / 2f).setClipData(clip).build()));
        assertEquals("MODIFY_REGISTER:REGISTER_SET:0", ((SequenceListAdapter) listView.getAdapter()).getInstruction(first).toString());
        // A long press never dropped deletes
        idle(100);
        listView.getChildAt(listView.getChildCount() - 1).performLongClick();
        // Counting through the whole sequence: 9 steps, one taken out by the first long press
        // gives 8, the drop gives 9, and this undropped long press gives 8.
        assertEquals(8, listView.getAdapter().getCount());
        String sequence = list(screen);

        // Recreating the activity simulates a rotation. The list must be restored exactly as it
        // was before.
        controller.recreate();
        KartScreens.awaitFrames(controller.get());
        assertEquals(sequence, list(controller.get()));
        controller.pause();
    }

    @Test
    public void saveLoadByNamePlayRunsOnKartUntilDoneOrStopped() throws Exception {
        ActivityController<SequencerActivity> controller = KartScreens.start(SequencerActivity.class);
        SequencerActivity screen = controller.get();
        Kart kart = KartScreens.kart(screen);
        // With nothing saved yet, Load only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.menu_load);
        assertEquals("No sequence found !", ShadowToast.getTextOfLatestToast());

        add(screen, R.id.set_drive, 5, null);
        // The text 300 is stored as 30, as the expected list shows.
        add(screen, R.id.run_for, null, "300");
        add(screen, R.id.set_drive, 0, null);
        assertEquals("SET_SPEED:5 RUN_FOR:30 SET_SPEED:0", list(screen));

        shadowOf(screen).clickMenuItem(R.id.menu_save);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(save, "mAlert"), "mView")).setText("trip");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertArrayEquals(new String[]{"trip"}, KartSequence.availableSequences(screen));
        // A name the file system refuses, or one with a path separator, is reported unsaved
        for (String name : new String[]{"x".repeat(300), "trips/monday"}) {
            ShadowToast.reset();
            shadowOf(screen).clickMenuItem(R.id.menu_save);
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(refused, "mAlert"), "mView")).setText(name);
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(10);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sequence not saved: "));
        }
        // The refused names leave "trip" as the only saved sequence.
        assertArrayEquals(new String[]{"trip"}, KartSequence.availableSequences(screen));

        int hallCount = kart.getStatusRegister(KartStatusRegister.HallSensorCounter2);
        // Play shows a busy dialog while the sequence runs. 1000 ms is enough for the 300 ms step,
        // after which the dialog must close by itself.
        shadowOf(screen).clickMenuItem(R.id.menu_play);
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(busy.isShowing());
        idle(1000);
        assertFalse(busy.isShowing());
        assertFalse(kart.isSequenceRunning());
        // The dummy kart drove at 5 for the 300 ms of RUN_FOR
        assertTrue(kart.getStatusRegister(KartStatusRegister.HallSensorCounter2) - hallCount >= 10);

        shadowOf(screen).clickMenuItem(R.id.menu_play);
        // 150 ms is still inside the 300 ms step, so the sequence is running when Stop is pressed.
        // Pressing Stop closes the dialog immediately.
        idle(150);
        assertTrue(busy.isShowing());
        busy.findViewById(R.id.btStopSequence).performClick();
        assertFalse(busy.isShowing());
        idle(300);
        assertFalse(kart.isSequenceRunning());

        ListView listView = screen.findViewById(R.id.sequenceListView);
        // A long press with no drop deletes the first step. Loading saved entry 0 must then bring
        // back all three steps.
        listView.getChildAt(0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_load);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("SET_SPEED:5 RUN_FOR:30 SET_SPEED:0", list(screen));
        controller.pause();
    }

    @Test
    public void sequenceWithoutWaitEndsByItselfRegisterStepPassesLedStepsSetAndClearTheirBit() throws Exception {
        // Sets LED 2 on the kart and waits so the change reaches the dummy kart before the
        // sequence runs.
        ActivityController<SequencerActivity> controller = KartScreens.start(SequencerActivity.class);
        SequencerActivity screen = controller.get();
        Kart kart = KartScreens.kart(screen);
        kart.setLed(2, true);
        idle(200);
        add(screen, R.id.set_led, null, null);
        add(screen, R.id.register, null, null);
        screen.findViewById(R.id.clear_led).performClick();
        // Choosing LED 2 in the clear editor yields mask 4, while the default set step keeps mask
        // 1, so each step acts on the bit of its LED.
        ShadowDialog.getLatestDialog().findViewById(R.id.led2).performClick();
        idle(10);
        assertEquals("SET_LED:1 MODIFY_REGISTER:REGISTER_SET:0 CLEAR_LED:4", list(screen));

        // The sequence has no waiting step, so it must end by itself. Playing it twice checks that
        // a second run from the resulting state ends the same way.
        for (int play = 0; play < 2; play++) {
            shadowOf(screen).clickMenuItem(R.id.menu_play);
            AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(busy.isShowing());
            idle(300);
            assertFalse(busy.isShowing());
            assertFalse(kart.isSequenceRunning());
            // LED 0 on, LED 2 off
            assertEquals(1, ((int[]) ReflectionHelpers.getField(DummyKart.getInstance(), "controlRegisters"))[6]);
        }
        // A lost link closes the screen, so Play cannot reach a kart without protocol.
        ScreenOnDummyKart.dropLink(screen);
        controller.pause();
    }
}
