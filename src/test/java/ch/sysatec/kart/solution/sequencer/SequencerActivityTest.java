/*
 * Runs the sequence editor against a fresh dummy kart through its whole flow. Each step button
 * adds a step and opens its editor. Taps edit rows, and drags reorder or delete them. The list is
 * saved by name and loaded back, then played on the kart, stopped, and kept across a recreate.
 * Each stage is checked by rendering the adapter's instructions to a space-separated string and
 * comparing it with a literal. Each stage starts from the list the previous one left, so the steps
 * must stay in this order.
 */
package ch.sysatec.kart.solution.sequencer;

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
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;
import ch.sysatec.kart.solution.ScreenOnDummyKart;
import ch.sysatec.kart.sequencer.SequenceListAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SequencerActivityTest {

    /**
     * The expected list after editing: SET_ANGLE changed to 7, RUN_DISTANCE moved up, and
     * CLEAR_LED and GOTO_IF_REG_NZ deleted, leaving six of the eight added steps.
     */
    private static final String STEPS = "SET_SPEED:5 SET_ANGLE:7 DRIVE_LEDS:8 SET_LED:1 RUN_DISTANCE:0 RUN_FOR:25";

    /**
     * Sleeps 10 ms of wall time, then advances the main looper by ms. The polling loops below call
     * it repeatedly while waiting for the kart.
     */
    private static void idle(int ms) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Joins each instruction's toString with single spaces. trim drops the trailing space, and an
     * empty list gives an empty string.
     */
    private static String steps(SequencerActivity activity) {
        SequenceListAdapter adapter = SequencerActivity.getSequenceAdapter(activity);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            s.append(adapter.getInstruction(i)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void editsSavesLoadsPlaysAndKeepsTheSequenceOnTheDummyKart() throws Exception {
        // The dummy kart is one per process: a fresh one, whatever an earlier test left running.
        ReflectionHelpers.setStaticField(DummyKart.class, "instance", null);
        // The dummy discovery entity in the extra points the screen at the dummy kart. setup()
        // takes the screen to resumed and visible.
        Intent intent = new Intent().putExtra("KART_COMMUNICATION_ENTITY", new DummyKart.DiscoveryEntity());
        ActivityController<SequencerActivity> controller = Robolectric.buildActivity(SequencerActivity.class, intent).setup();
        SequencerActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.sequenceListView);
        // This version has no register step: its button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.register).getVisibility());

        // Each button adds its step and opens its editor; the editor's value is stored on dismiss.
        int[] buttons = {R.id.set_drive, R.id.set_angle, R.id.drive_leds, R.id.set_led, R.id.clear_led,
                R.id.run_distance, R.id.run_for, R.id.goto_};
        // editors[i] is a view that must exist in the dialog opened by buttons[i], so the two
        // arrays must keep the same length and order.
        int[] editors = {R.id.set_speed_seekbar, R.id.set_angle_textedit, R.id.led3, R.id.led_group, R.id.led_group,
                R.id.set_angle_textedit, R.id.set_angle_textedit, R.id.set_angle_textedit};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Dialog editor = ShadowDialog.getLatestDialog();
            assertNotNull(editor.findViewById(editors[i]));
            // Seek bar progress 20 ends up stored as speed 5, as the expected string shows.
            if (buttons[i] == R.id.set_drive) ((SeekBar) editor.findViewById(editors[i])).setProgress(20);
            // Clicking led3 yields DRIVE_LEDS:8, the value 1 << 3.
            if (buttons[i] == R.id.drive_leds) editor.findViewById(R.id.led3).performClick();
            // Clicking led2 yields CLEAR_LED:4, the value 1 << 2.
            if (buttons[i] == R.id.clear_led) editor.findViewById(R.id.led2).performClick();
            // Typing 250 yields RUN_FOR:25 in the expected string.
            if (buttons[i] == R.id.run_for) ((EditText) editor.findViewById(editors[i])).setText("250");
            // The dialog is dismissed rather than confirmed through a button; the value is stored
            // on dismiss.
            editor.dismiss();
        }
        idle(10);
        // Steps left unedited keep their defaults: SET_ANGLE:0, SET_LED:1, RUN_DISTANCE:0 and
        // GOTO_IF_REG_NZ:0.
        assertEquals("SET_SPEED:5 SET_ANGLE:0 DRIVE_LEDS:8 SET_LED:1 CLEAR_LED:4 RUN_DISTANCE:0 RUN_FOR:25 GOTO_IF_REG_NZ:0",
                steps(activity));

        // A tap edits (Done closes the editor, a bad number keeps the value). The list has scrolled
        // to the new step: a long-pressed visible step dropped onto a visible row moves there, one
        // not dropped onto the list is deleted.
        list.performItemClick(null, 1, 1);
        EditText value = ShadowDialog.getLatestDialog().findViewById(R.id.set_angle_textedit);
        value.setText("7");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Position 5 is RUN_DISTANCE:0. Its text becomes "x", which is not a number, so dismissing
        // keeps 0.
        list.performItemClick(null, 5, 5);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.set_angle_textedit)).setText("x");
        ShadowDialog.getLatestDialog().dismiss();
        int first = list.getFirstVisiblePosition();
        // Child views are indexed from the first visible row, so position p is getChildAt(p -
        // first). The drags below rely on first being 4.
        assertEquals(4, first);
        // Long-pressing position 5, RUN_DISTANCE:0 at child 1, starts its drag.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 5, 5);
        // The list must accept a drag whose description has the Instruction class's canonical name
        // as its label and a plain-text MIME type.
        ClipDescription clip = new ClipDescription(Instruction.class.getCanonicalName(),
                new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
        assertTrue(list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip).build()));
        // The drop lands at half the height of child 0, which is position 4 (CLEAR_LED:4).
        // RUN_DISTANCE:0 moves to position 4, and CLEAR_LED shifts to 5.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setY(list.getChildAt(0).getBottom() / 2f).setClipData(new ClipData(clip, new ClipData.Item("RUN_DISTANCE:0"))).build());
        idle(10);
        // Long presses that are never dropped delete position 7 (GOTO_IF_REG_NZ) and then position
        // 5 (CLEAR_LED). The higher one goes first so that position 5 still names the same row
        // when its turn comes.
        for (int i : new int[] {7, 5}) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - first), i, i);
        }
        idle(10);
        assertEquals(STEPS, steps(activity));

        // Saved by name, then loaded back over a changed list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The save dialog's custom view holds the name field as its first child. The positive
        // button saves the list as "trip".
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) save.findViewById(android.R.id.custom)).getChildAt(0)).setText("trip");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Adding a GOTO step changes the list, so the load must replace it to match STEPS again.
        activity.findViewById(R.id.goto_).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load));
        // Item 0 of the load dialog is picked, and the result must equal the saved STEPS, without
        // the extra GOTO.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle(10);
        assertEquals(STEPS, steps(activity));

        // Play runs the sequence on the kart; the busy dialog closes when the kart reports it done.
        for (int i = 0; i < 300 && SequencerActivity.getKart(activity).getBatteryLevel() == 0; i++) idle(10);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_play));
        AlertDialog busy = SequencerActivity.getBusyDialog(activity);
        assertTrue(busy.isShowing() && SequencerActivity.getKart(activity).isSequenceRunning());
        // Waits up to 30 rounds of 100 ms of looper time for the kart to report the sequence done.
        for (int i = 0; i < 30 && busy.isShowing(); i++) idle(100);
        assertFalse(busy.isShowing());
        // DRIVE_LEDS 8, then SET_LED 1 (LED 0) on top
        assertEquals(9, ((int[]) ReflectionHelpers.getField(DummyKart.getInstance(), "controlRegisters"))[6]);
        // ... or when its stop button is hit.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_play));
        assertTrue(busy.isShowing());
        // The stop button closes the busy dialog at once, with no idling.
        busy.findViewById(R.id.btStopSequence).performClick();
        assertFalse(busy.isShowing());

        // The list survives a rotation.
        controller.recreate();
        // recreate() makes a new activity, so the steps are read from controller.get() and not
        // from the old reference.
        assertEquals(STEPS, steps(controller.get()));
        // A lost link closes the screen.
        ScreenOnDummyKart.dropLink(controller.get());
        // dropLink asserts the screen is finishing, and the controller then takes it through
        // pause, stop and destroy.
        controller.pause().stop().destroy();
    }
}
