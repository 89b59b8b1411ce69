/*
 * Drives the demo screen with the simulated accelerometer and touches, then checks the kart's
 * state and the view's cockpit fields. Tilt sets the steering control position, a touch on the
 * joystick drives, and lifting or cancelling the touch stops. A downward swipe opens the setup
 * dialog. The kart comes from KartScreens, and the test reads private view fields by reflection to
 * compare them with the kart.
 */
package ch.sysatec.kart.demo;

import static ch.sysatec.kart.ui.KartScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;
import ch.sysatec.kart.ui.KartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** Holds the device at deg about the screen normal (90 = upright in landscape) until the smoothing settles. */
    private void tilt(double deg) {
        ShadowSensorManager shadow = shadowOf(sensors);
        for (int i = 0; i < 80; i++) {
            float[] g = {(float) (9.81 * Math.sin(Math.toRadians(deg))), (float) (9.81 * Math.cos(Math.toRadians(deg))), 0};
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, g).build());
        }
    }

    @Test
    public void tiltSteersJoystickDrivesCockpitFollowsSwipeOpensSetup() throws Exception {
        // The accelerometer is added before the screen starts, so it is present when the screen is
        // created.
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<DemoActivity> controller = KartScreens.start(DemoActivity.class);
        Kart kart = KartScreens.kart(controller.get());
        // The view is read from a private field of the activity.
        DemoView view = ReflectionHelpers.getField(controller.get(), "view");
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0);

        tilt(60); // 30 degrees to one side: full lock the other way
        assertEquals(1.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        // Five degrees off upright, which must yield zero steering.
        tilt(95); // inside the dead zone
        assertEquals(0.0f, kart.getSteeringControlPositionNormalized(), 0.01f);
        // Twenty degrees off upright must give partial steering, strictly between 0.3 and full
        // lock. This value is kept to check that the kart follows it later.
        tilt(70);
        float steering = kart.getSteeringControlPositionNormalized();
        assertTrue(steering > 0.3f && steering < 1.0f);

        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.06f + 10)); // top of the joystick
        assertEquals(Kart.MAXIMAL_SPEED, kart.getDriveSpeed());
        // Lets the simulated kart move for 3 s, so its actual steering catches up with the control
        // position and the view's cockpit fields are refreshed.
        idle(3000);
        assertEquals(kart.getSteeringPositionNormalized(), (float) ReflectionHelpers.getField(view, "steeringPosition"), 0.001f);
        assertEquals(steering, kart.getSteeringPositionNormalized(), 0.01f);
        assertEquals(kart.getBatteryLevel(), (float) ReflectionHelpers.getField(view, "batteryLevel"), 0.001f);
        assertTrue(kart.getBatteryLevel() > 0.5f);
        // This screen feeds no distance or speed: neither is shown
        assertEquals("", KartScreens.texts(view));
        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_UP, w * 0.9f, h * 0.06f + 10));
        assertEquals(0, kart.getDriveSpeed());
        // A touch the system cancels stops the kart as a lifted finger does
        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.06f + 10));
        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_CANCEL, w * 0.9f, h * 0.06f + 10));
        assertEquals(0, kart.getDriveSpeed());

        // A vertical swipe from near the top to near the bottom edge at mid width. It must open
        // the setup dialog that holds the maximal speed control.
        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_MOVE, w / 2f, 10, 10));
        view.dispatchTouchEvent(KartScreens.touch(MotionEvent.ACTION_MOVE, w / 2f, h - 10, h - 10));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.driveMaxSpeed));
        // Pauses the screen so it releases the sensor and the kart before the test ends.
        controller.pause();
    }
}
