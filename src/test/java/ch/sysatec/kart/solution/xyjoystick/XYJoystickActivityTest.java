package ch.sysatec.kart.solution.xyjoystick;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.ui.KartScreens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XYJoystickActivityTest {

    private static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void joystickDrivesAndSteersViewFollowsUpdaterRunsWhileResumed() throws Exception {
        ActivityController<XYJoystickActivity> controller = KartScreens.start(XYJoystickActivity.class);
        XYJoystickActivity screen = controller.get();
        Kart kart = KartScreens.kart(screen);
        View view = screen.joystick;
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0);

        // Right edge, top of the joystick zone: full speed ahead, full right
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * 0.98f - 10, h * 0.37f + 10, 0));
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        assertEquals(1.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        idle(3000);
        assertEquals(kart.getSteeringPositionNormalized(), (float) ReflectionHelpers.getField(view, "steeringPosition"), 0);
        assertEquals(kart.getBatteryLevel(), (float) ReflectionHelpers.getField(view, "batteryLevel"), 0);
        assertTrue(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1) > 0);
        assertEquals(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1), (int) ReflectionHelpers.getField(view, "distance"));

        // The updater moved the steering by the throttle (1) on each tick and showed it
        assertEquals(30, screen.steering, 1.1f);
        assertEquals(screen.steering, (float) ReflectionHelpers.getField(view, "wheelSpin"), 0);
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))); // draws the overlays
        controller.pause();
        float steering = screen.steering;
        idle(1000);
        assertEquals(steering, screen.steering, 0);
        controller.resume();
        idle(1000);
        assertEquals(steering + 10, screen.steering, 1.1f);
        controller.pause();
    }
}
