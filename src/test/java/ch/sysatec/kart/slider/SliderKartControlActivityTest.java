/*
 * Drives the slider control screen through its speed and steering seek bars, then through the
 * simulated orientation sensor once the two tilt toggles are on. The speed bar's progress maps to
 * drive speed as progress minus 15. The steering bar runs from 0 to 10000 with 5000 at centre. The
 * checks also cover sensor registration across pause and resume and as each toggle is switched
 * off. Finally, the battery and steering status bars must follow the simulated kart.
 */
package ch.sysatec.kart.slider;

import static ch.sysatec.kart.ui.KartScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;
import ch.sysatec.kart.ui.KartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SliderKartControlActivityTest {
    @Test
    public void slidersAndTiltTogglesDriveBarsFollow() throws Exception {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        ActivityController<SliderKartControlActivity> controller = KartScreens.start(SliderKartControlActivity.class);
        SliderKartControlActivity screen = controller.get();
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added after the screen starts, since the screen registers for it only when
        // a tilt toggle is switched on.
        sensors.addSensor(orientation);
        Kart kart = KartScreens.kart(screen);
        SeekBar speed = screen.findViewById(R.id.DriveSpeedSeekBar);
        SeekBar steering = screen.findViewById(R.id.SteeringPositionControlSeekBar);
        assertTrue(speed.isEnabled() && speed.getHeight() > 0);

        // A quarter up from the bottom of the vertical bar: progress 8 of 30, reverse 7
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, speed.getHeight() * 0.75f, 0));
        // Progress 8 gives 8 - 15 = -7.
        assertEquals(-7, kart.getDriveSpeed());
        assertEquals("-7", ((TextView) screen.findViewById(R.id.DriveSpeedDisplay)).getText().toString());
        // A progress of 2500 normalises to 2500 / 5000 - 1 = -0.5.
        steering.setProgress(2500);
        assertEquals(-0.5f, kart.getSteeringControlPositionNormalized(), 0.01f);

        screen.findViewById(R.id.EnableSpeedFromSensor).performClick();
        screen.findViewById(R.id.EnableSteeringPositionFromSensor).performClick();
        // Lets the toggle clicks take effect before the first sensor event is sent.
        idle(100);
        // pitch -25 and roll 40 degrees: steering progress 7500, speed progress 21
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{0, -25, 40}).build());
        // Speed progress 21 gives 21 - 15 = 6.
        assertEquals(6, kart.getDriveSpeed());
        assertEquals(0.5f, kart.getSteeringControlPositionNormalized(), 0.01f);
        // Back from the background with the toggles on, tilt drives again
        controller.pause().resume();
        assertTrue(sensors.hasListener(screen));
        screen.findViewById(R.id.EnableSpeedFromSensor).performClick();
        // The steering toggle is still on, so the listener stays registered. It is removed only
        // once both toggles are off.
        assertTrue(sensors.hasListener(screen));
        screen.findViewById(R.id.EnableSteeringPositionFromSensor).performClick();
        assertFalse(sensors.hasListener(screen));

        // Gives the simulated kart 1 s to report battery and steering values to the status bars.
        idle(1000);
        assertTrue(kart.getBatteryLevel() > 0.5f);
        // The battery bar shows the level times 1000, so a level of 0.6 shows as 600.
        assertEquals((int) (kart.getBatteryLevel() * 1000), ((ProgressBar) screen.findViewById(R.id.BatteryLevelSeekBar)).getProgress());
        // The steering status bar maps -1 to 1 onto 0 to 10000, so a steering value of -0.5 shows
        // as 2500.
        assertEquals((int) ((kart.getSteeringPositionNormalized() + 1) * 5000),
                ((ProgressBar) screen.findViewById(R.id.SteeringPositionStatusSeekBar)).getProgress());
        controller.pause();
    }
}
