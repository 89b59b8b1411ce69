/*
 * Checks the sensor screen with a shadow accelerometer that feeds fixed gravity vectors. Tilting
 * the upright device sets the steering, and touches in the joystick zone set the drive speed.
 * After idling, the screen's view must mirror the kart's roll rate, distance, battery and
 * steering. Holding the device flat raises a tilt warning that stops the kart and ignores touches
 * until the device is upright again. A vertical swipe across the view opens the settings dialog.
 * The looper is advanced with idle, while hold also sleeps in real time because the warning clears
 * on a wall-clock delay.
 */
package ch.sysatec.kart.solution.sensor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.R;
import ch.sysatec.kart.ui.KartScreens;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
    /**
     * The shadow sensor manager that test events are sent through, and an accelerometer made fresh
     * for each test instance.
     */
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * Advances only the main looper's clock by ms, running the messages due in that span.
     */
    private static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Holds the device still with gravity g until the smoothing settles and the tilt warning (500 ms, wall clock) may clear. */
    private void hold(float... g) throws InterruptedException {
        // Sends 81 identical readings. The first 80 arrive back to back, and the 600 ms sleep sits
        // before the last one, so that reading comes more than 500 ms of wall time after the
        // others.
        for (int i = 0; i < 81; i++) {
            if (i == 80)
                Thread.sleep(600);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, g).build());
        }
    }

    /**
     * Builds the event through KartScreens.touch from x and the ys values, then dispatches it to
     * the view.
     */
    private static void touch(View view, int action, float x, float... ys) {
        view.dispatchTouchEvent(KartScreens.touch(action, x, ys));
    }

    @Test
    public void tiltSteersTouchDrivesFlatStopsSwipeOpensSetup() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<SensorActivity> controller = KartScreens.start(SensorActivity.class);
        SensorActivity screen = controller.get();
        Kart kart = KartScreens.kart(screen);
        View view = screen.sensorView;
        // The touch coordinates below are fractions of w and h, so w > 0 confirms the view was
        // laid out first.
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0);

        // Upright, turned 20 degrees: steers -(20 * 1.2 - 6) / 30 as the demo screen does
        double a = Math.toRadians(110);
        // 110 degrees from the x axis gives x = 9.81 sin 110° ≈ 9.22 and y = 9.81 cos 110° ≈
        // -3.36, with z = 0. The formula above then gives -(24 - 6) / 30 = -0.6.
        hold((float) (9.81 * Math.sin(a)), (float) (9.81 * Math.cos(a)), 0);
        assertEquals(-0.6f, kart.getSteeringControlPositionNormalized(), 0.01f);

        touch(view, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.06f + 10); // top of the joystick zone
        // Touching the top of that zone asks for full speed, Kart.MAXIMAL_SPEED.
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        idle(2000);
        // After 2000 ms the smoothed roll rate must have caught up with the measured one within
        // 0.01, and the view must show exactly that applied value.
        assertEquals(screen.rollRate, screen.appliedRollRate, 0.01f);
        assertEquals(screen.appliedRollRate, (float) ReflectionHelpers.getField(view, "rollRate"), 0);
        // The dummy kart has moved, so its first hall counter is positive. The view's distance,
        // battery and steering fields must hold the kart's values exactly.
        assertTrue(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1) > 0);
        assertEquals(kart.getStatusRegister(KartStatusRegister.HallSensorCounter1), (int) ReflectionHelpers.getField(view, "distance"));
        assertEquals(kart.getBatteryLevel(), (float) ReflectionHelpers.getField(view, "batteryLevel"), 0);
        assertEquals(kart.getSteeringPositionNormalized(), (float) ReflectionHelpers.getField(view, "steeringPosition"), 0);
        // The steering the kart reports has reached the -0.6 commanded above.
        assertEquals(-0.6f, kart.getSteeringPositionNormalized(), 0.01f);

        // Flat: warning, kart stopped, touch ignored until upright again
        hold(0, 0, 9.81f);
        assertTrue(ReflectionHelpers.getField(view, "showTiltWarning"));
        // In warning mode the text read by KartScreens.texts must be exactly the distance, the
        // roll rate with two decimals and the upright prompt, each followed by a newline.
        assertEquals(String.format("Distance: %d\nSpeed: %.2f\nHold the device upright\n", (Integer) ReflectionHelpers.getField(view, "distance"),
                (float) ReflectionHelpers.getField(view, "rollRate")), KartScreens.texts(view));
        assertEquals(0, kart.getDriveSpeed());
        assertEquals(0, kart.getSteeringControlPositionNormalized(), 0.01f);
        // A touch in the speed zone while the device is flat leaves the speed at 0.
        touch(view, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.06f + 10);
        assertEquals(0, kart.getDriveSpeed());
        // Gravity entirely on x counts as upright again, so after hold's sleep the warning is
        // cleared.
        hold(9.81f, 0, 0);
        assertFalse(ReflectionHelpers.getField(view, "showTiltWarning"));
        touch(view, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.06f + 10);
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());

        // A move near the top at mid width, then one near the bottom, form a downward swipe. After
        // it, the settings dialog must be the latest dialog.
        touch(view, MotionEvent.ACTION_MOVE, w / 2f, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, w / 2f, h - 10, h - 10);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.driveMaxSpeed));
        controller.pause();
    }
}
