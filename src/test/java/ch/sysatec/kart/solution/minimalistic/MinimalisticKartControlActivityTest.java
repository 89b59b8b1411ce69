/*
 * Drives the minimalistic control screen on the dummy kart, opened through the shared open helper,
 * and reads the effect of each control back from the kart. The speed buttons step the drive speed,
 * the LED buttons set single LEDs, and the steering buttons give full lock only while a touch
 * lasts. After idling, the screen must show the kart's position, battery and settings dialog. The
 * test ends by losing the link, which must disable the controls.
 */
package ch.sysatec.kart.solution.minimalistic;

import static ch.sysatec.kart.solution.ScreenOnDummyKart.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MinimalisticKartControlActivityTest {
    @Test
    public void stepsSpeedSteersWhileHeldSetsLedsAndShowsTheKart() throws Exception {
        MinimalisticKartControlActivity a = open(MinimalisticKartControlActivity.class);
        Kart kart = kart(a);
        a.findViewById(R.id.FasterButton).performClick();
        a.findViewById(R.id.FasterButton).performClick();
        a.findViewById(R.id.SlowerButton).performClick();
        // The three clicks net one step up, and the assertion expects the speed to land on exactly
        // 1.
        assertEquals(1, kart.getDriveSpeed());
        a.findViewById(R.id.Led1).performClick();
        a.findViewById(R.id.Led4).performClick();
        assertTrue(kart.getLed(0) && !kart.getLed(1) && !kart.getLed(2) && kart.getLed(3));

        hold(a, R.id.LeftButton, MotionEvent.ACTION_DOWN);
        assertEquals(-1, kart.getSteeringControlPositionNormalized(), 0.01);
        hold(a, R.id.LeftButton, MotionEvent.ACTION_UP);
        assertEquals(0, kart.getSteeringControlPositionNormalized(), 0.01);
        // Idles 10000 ms so the screen has received the dummy kart's status updates before its
        // texts are read.
        idle(10000);
        TextView position = a.findViewById(R.id.PositionTextView);
        assertEquals("300", position.getText().toString());
        assertEquals(Color.GREEN, position.getCurrentTextColor());
        // The battery text must be a number with two decimals followed by " %", for example "87.50
        // %".
        assertTrue(((TextView) a.findViewById(R.id.BatteryVoltage)).getText().toString().matches("\\d+\\.\\d\\d %"));
        hold(a, R.id.RightButton, MotionEvent.ACTION_DOWN);
        assertEquals(1, kart.getSteeringControlPositionNormalized(), 0.01);
        // After 300 ms with the wheel held right, the position text must have turned red where it
        // was green at rest.
        idle(300);
        assertEquals(Color.RED, position.getCurrentTextColor());
        // A touch the system cancels straightens the wheels as a release does
        hold(a, R.id.RightButton, MotionEvent.ACTION_CANCEL);
        assertEquals(0, kart.getSteeringControlPositionNormalized(), 0.01);

        a.findViewById(R.id.settings).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.driveMaxSpeed));
        // Ends by dropping the link: the controls must be disabled and the screen finishing.
        loseConnection(a);
    }

    /**
     * Sends one touch with the given action at (5, 5) straight to the button. The assertion
     * requires the button to consume the event.
     */
    private static void hold(MinimalisticKartControlActivity a, int button, int action) {
        View v = a.findViewById(button);
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0)));
    }
}
