/*
 * Checks the telecommand screen started through KartScreens.start. Touches on the view set speed
 * and steering. The LED colour bands map battery percentages to red, orange and green, and the
 * info text shows the battery percent. After a reported connection loss, the view is disabled,
 * touches no longer change the kart and the screen finishes.
 */
package ch.sysatec.kart.telecommand;

import static ch.sysatec.kart.ui.KartScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.ui.KartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelecommandActivityTest {
    @Test
    public void sticksDriveAndSteerBatteryShownControlsOnlyWhileConnected() throws Exception {
        ActivityController<TelecommandActivity> controller = KartScreens.start(TelecommandActivity.class);
        TelecommandActivity screen = controller.get();
        Kart kart = KartScreens.kart(screen);
        // The view is a private field of the screen, read by name through reflection.
        TelecommandView view = ReflectionHelpers.getField(screen, "view");
        int w = view.getWidth();
        assertTrue(view.isEnabled());

        // x = 0.2w is in the left zone, and y = 0 is its top edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.2f, 0, 0)); // left stick up
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        // x = 0.55w + 0.45w × 0.75 is three quarters across the right zone, giving steering +0.5.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * (0.55f + 0.45f * 0.75f), 0, 0));
        assertEquals(0.5f, kart.getSteeringControlPositionNormalized(), 0.01f);

        // After 500 ms the dummy kart's battery level has set the LED to green.
        idle(500);
        assertEquals(TelecommandView.LedColor.GREEN, ReflectionHelpers.getField(view, "ledColor"));
        // Red up to 10 %, orange up to 70 %, green above
        float[] levels = {5, 30, 60, 90};
        TelecommandView.LedColor[] colors = {TelecommandView.LedColor.RED, TelecommandView.LedColor.ORANGE,
                TelecommandView.LedColor.ORANGE, TelecommandView.LedColor.GREEN};
        // setLedColor takes a percentage. 5 falls in the red band, 30 and 60 in the orange band,
        // and 90 in the green band.
        for (int i = 0; i < levels.length; i++) {
            view.setLedColor(levels[i]);
            assertEquals(colors[i], ReflectionHelpers.getField(view, "ledColor"));
        }
        // The same percent text as checked elsewhere, built here as "%.0f" plus " %".
        assertEquals(String.format("%.0f", kart.getBatteryLevel() * 100) + " %", ReflectionHelpers.getField(view, "infoText"));

        // The status callback is called directly with false.
        screen.connectionStatusChanged(kart, false); // connection lost
        assertFalse(view.isEnabled());
        // A touch at the bottom edge of the left stick must leave the speed at the MAXIMAL_SPEED
        // from the earlier top-edge touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.2f, view.getHeight(), 0));
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        assertTrue(screen.isFinishing());
        controller.pause();
    }
}
