/*
 * Opens the slider screen on the dummy kart. It checks that the speed and steering seek bars
 * command the kart, and that after idling the steering and battery bars follow what the kart
 * reports. The two sensor toggles must let orientation readings drive speed and steering. The
 * sensor listener must be registered again after pause and resume, and removed only once both
 * toggles are off.
 */
package ch.sysatec.kart.solution.slider;

import static ch.sysatec.kart.solution.ScreenOnDummyKart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import ch.sysatec.kart.Kart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SliderKartControlActivityTest {
    @Test
    public void slidersAndOrientationDriveTheKartAndBarsFollowIt() throws Exception {
        SliderKartControlActivity a = open(SliderKartControlActivity.class);
        Kart kart = kart(a);
        // Speed progress 10 maps to -5, and steering progress 7500 maps to 0.5, as asserted below.
        a.driveSpeedSeekBar.setProgress(10);
        a.steeringPositionSeekBar.setProgress(7500);
        assertEquals(-5, kart.getDriveSpeed());
        assertEquals("-5", a.driveSpeedDisplay.getText().toString());
        assertEquals(0.5, kart.getSteeringControlPositionNormalized(), 0.01);
        idle(10000);
        assertEquals(7500, a.steeringPositionBar.getProgress());
        // The battery bar holds the level times 1000, truncated, so a bar above 700 means a level
        // above 0.7.
        assertEquals((int) (kart.getBatteryLevel() * 1000), a.batteryLevelBar.getProgress());
        assertTrue(a.batteryLevelBar.getProgress() > 700);

        ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(SensorManager.class));
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The orientation sensor is added after the screen opened and before the toggles are
        // checked.
        sensors.addSensor(orientation);
        a.speedSensorToggle.performClick();
        a.steeringSensorToggle.performClick();
        // roll 40 gives speed 6, pitch 25 gives steering -0.5
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 25, 40}).build());
        assertEquals(6, kart.getDriveSpeed());
        assertEquals(-0.5, kart.getSteeringControlPositionNormalized(), 0.01);
        // Back from the background with the toggles checked, tilt drives again
        a.onPause();
        a.onResume();
        assertTrue(sensors.hasListener(a));
        // Waits, as open does, up to 500 rounds for the controls to be enabled again after the
        // resume.
        for (int i = 0; i < 500 && !controls(a).isEnabled(); i++) { Thread.sleep(10); idle(0); }
        // Unchecking speed alone keeps the listener because steering still uses it. Unchecking
        // steering as well removes it.
        a.speedSensorToggle.performClick();
        assertTrue(sensors.hasListener(a));
        a.steeringSensorToggle.performClick();
        assertFalse(sensors.hasListener(a));
        loseConnection(a);
    }
}
