/*
 * Starts the XY joystick screen with native graphics so the window can be rendered to a bitmap. It
 * checks that a touch sets the kart to full speed and full right, and that the view mirrors the
 * kart's steering, battery and distance. The screen's steering value must advance only while the
 * screen is resumed. Pixel sampling checks the distance text's contrast, first in portrait and
 * again after a recreate in landscape.
 */
package ch.sysatec.kart.solution.xyjoystick;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which distanceReadable needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XYJoystickActivityTest {

    /** Draws the whole window and tells whether the distance text stands out from what lies left of it. */
    private static boolean distanceReadable(XYJoystickActivity screen) throws Exception {
        // Renders the decor view, the whole window, into an ARGB bitmap of the same size.
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        screen.joystick.getLocationInWindow(at);
        // The reference colour is the pixel 4 px right of and 20 px below the joystick view's
        // top-left corner in the window.
        int background = shot.getPixel(at[0] + 4, at[1] + 20);
        // Scans the box from x 10 to 129 and y 10 to 31 inside the joystick view, where the
        // distance text is drawn.
        for (int x = 10; x < 130; x++) {
            for (int y = 10; y < 32; y++) {
                int c = shot.getPixel(at[0] + x, at[1] + y);
                // A pixel stands out if its R + G + B sum differs from the reference's by more
                // than 384 (3 × 128). White at 765 against black at 0 differs by 765. The first
                // such pixel is enough.
                if (Math.abs(Color.red(c) + Color.green(c) + Color.blue(c)
                        - Color.red(background) - Color.green(background) - Color.blue(background)) > 3 * 128) {
                    return true;
                }
            }
        }
        return false;
    }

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
        // The down and event times are the current uptime, and the point sits 10 px in from the
        // zone's top right.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * 0.98f - 10, h * 0.37f + 10, 0));
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        assertEquals(1.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        // 3000 ms lets the kart report its steering, battery and hall counter back to the view.
        idle(3000);
        assertEquals(kart.getSteeringPositionNormalized(), (float) ReflectionHelpers.getField(view, "steeringPosition"), 0);
        assertEquals(kart.getBatteryLevel(), (float) ReflectionHelpers.getField(view, "batteryLevel"), 0);
        assertTrue(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1) > 0);
        assertEquals(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1), (int) ReflectionHelpers.getField(view, "distance"));

        // The updater moved the steering by the throttle (1) on each tick and showed it
        assertEquals(30, screen.steering, 1.1f);
        assertEquals(screen.steering, (float) ReflectionHelpers.getField(view, "wheelSpin"), 0);
        // h > w confirms portrait before the contrast check.
        assertTrue(h > w && distanceReadable(screen));
        controller.pause();
        // While the screen is paused, the steering must not change over 1000 ms.
        float steering = screen.steering;
        idle(1000);
        assertEquals(steering, screen.steering, 0);
        controller.resume();
        idle(1000);
        // After resume, 1000 ms adds about 10 more.
        assertEquals(steering + 10, screen.steering, 1.1f);

        // Turned to landscape, the fed distance still reads
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        KartScreens.awaitFrames(controller.get());
        // The old view belongs to the destroyed activity, so the joystick is fetched again.
        view = controller.get().joystick;
        assertTrue(view.getWidth() > view.getHeight() && distanceReadable(controller.get()));
        controller.pause();
    }
}
