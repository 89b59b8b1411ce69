/*
 * Opens the two-stick telecommand screen on the dummy kart. It checks that a touch in the left
 * zone sets the drive speed and one in the right zone sets the steering. After idling, the view's
 * LED colour and info text must reflect the kart's battery, and then the link is lost.
 */
package ch.sysatec.kart.solution.telecommand;

import static ch.sysatec.kart.solution.ScreenOnDummyKart.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.telecommand.TelecommandView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelecommandActivityTest {
    @Test
    public void leftStickDrivesRightStickSteersLedShowsBattery() throws Exception {
        TelecommandActivity a = open(TelecommandActivity.class);
        Kart kart = kart(a);
        TelecommandView v = a.display;
        // Touches use fractions of w and h, so w > 0 confirms the view was laid out.
        int w = v.getWidth(), h = v.getHeight();
        assertTrue(w > 0);
        // a quarter down the left zone: +0.5, 7 steps
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.25f, 0));
        assertEquals(7, kart.getDriveSpeed());
        // three quarters across the right zone: +0.5
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.8875f, h * 0.5f, 0));
        assertEquals(0.5, kart.getSteeringControlPositionNormalized(), 0.02);
        idle(300);
        assertEquals(TelecommandView.LedColor.GREEN, field(TelecommandView.class, v, "ledColor"));
        // infoText is the battery level as a whole percent; a level of 0.873 gives "87 %".
        assertEquals(String.format("%.0f %%", kart.getBatteryLevel() * 100), field(TelecommandView.class, v, "infoText"));
        loseConnection(a);
    }
}
