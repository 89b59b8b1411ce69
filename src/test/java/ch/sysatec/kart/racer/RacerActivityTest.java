/*
 * Drives the racer screen through its joystick view. Pressing sets drive speed and steering
 * control. After the simulated kart has had time to move, the view's cockpit fields must match the
 * kart. Lifting or cancelling the touch zeroes both speed and steering.
 */
package ch.sysatec.kart.racer;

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
public class RacerActivityTest {
    @Test
    public void joystickDrivesAndSteersCockpitFollows() throws Exception {
        ActivityController<RacerActivity> controller = KartScreens.start(RacerActivity.class);
        Kart kart = KartScreens.kart(controller.get());
        RacerView view = ReflectionHelpers.getField(controller.get(), "view");
        // A width of zero would mean the view was never laid out, and then the touch coordinates
        // would be meaningless.
        assertTrue(view.getWidth() > 0);

        // Top left corner of the joystick's inner zone: full speed ahead (halved by the power factor), full left
        float x = view.getWidth() * 0.65f + 10, y = view.getHeight() * 0.37f + 10;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(7, kart.getDriveSpeed());
        assertEquals(-1.0f, kart.getSteeringControlPositionNormalized(), 0.01f);

        // Gives the simulated kart 5 s to turn its steering all the way to the requested lock.
        idle(5000);
        assertEquals(-1.0f, kart.getSteeringPositionNormalized(), 0.01f);
        // The view's private steeringPosition field must follow the kart's measured position, not
        // the control position.
        assertEquals(-1.0f, (float) ReflectionHelpers.getField(view, "steeringPosition"), 0.01f);
        assertEquals(kart.getBatteryLevel(), (float) ReflectionHelpers.getField(view, "batteryLevel"), 0.001f);
        assertTrue(kart.getBatteryLevel() > 0.5f);
        // This screen feeds no distance: none is shown
        assertFalse(KartScreens.texts(view).contains("Distance"));

        // The UP event is sent at the same point, so any reset has to come from the action type,
        // not from the position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(0, kart.getDriveSpeed());
        assertEquals(0.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        // A touch the system cancels stops the kart as a lifted finger does
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        assertEquals(0, kart.getDriveSpeed());
        assertEquals(0.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        controller.pause();
    }
}
