package ch.sysatec.kart.solution.sensor;

import android.graphics.PointF;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Toast;

import lib.kart.control.Kart;
import lib.kart.control.KartActivity;
import lib.kart.control.KartSensor;
import lib.kart.control.KartSensorListener;
import lib.kart.control.sensor.tilt.DriveUpdateTask;
import lib.kart.control.sensor.tilt.KartSensorView;
import lib.kart.control.sensor.tilt.OrientationListener;
import lib.kart.control.sensor.tilt.OrientationProvider;
import lib.kart.control.sensor.tilt.SensorOrientationProvider;
import lib.kart.control.sensor.tilt.SensorViewListener;
import lib.kart.control.util.PeriodicTask;

/**
 * Activity which controls the kart with the device orientation and the touch input on a
 * {@link KartSensorView}.
 */
public class SensorActivity extends KartActivity
        implements SensorViewListener, OrientationListener, KartSensorListener {

    public OrientationProvider sensorController;
    public KartSensorView sensorView;
    /**
     * The timer is bound to this activity at construction and only runs between start in onResume
     * and the reset in onPause.
     */
    public PeriodicTask refreshTimer = new DriveUpdateTask(this);
    public float accumulatedError = 0;
    public float rollRate = 0;
    public long tiltWarningStart = 0;
    public float appliedRollRate = 0;

    /* Lifecycle */

    /**
     * Called when activity is created. Creates the sensor view and the orientation provider and registers itself as
     * sensor listener of the kart.
     *
     * @param savedInstanceState Instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.prepareWindow();

        sensorView = new KartSensorView(this);
        setContentView(sensorView);
        sensorView.requestFocus();
        sensorView.setListener(this);

        sensorController = OrientationProvider.create(this, this, 8);
        kart.addSensorListener((KartSensorListener) this);
    }

    /** Called when previously created activity is paused. Stops the refresh timer and the orientation updates. */
    @Override
    public void onPause() {
        // Zeroing the interval and removing the pending runnable halts the timer until onResume
        // starts it again.
        refreshTimer.interval = 0;
        refreshTimer.handler.removeCallbacks(refreshTimer.runnable);
        // This assumes OrientationProvider.create returned a SensorOrientationProvider.
        SensorOrientationProvider provider = (SensorOrientationProvider) sensorController;
        // The sensor listener is registered only in onConnectionChanged, so after a resume
        // orientation updates return only once a connection is reported again.
        provider.sensorManager.unregisterListener(provider);
        super.onPause();
    }

    public static float getAppliedRollRate(SensorActivity activity) {
        return activity.appliedRollRate;
    }

    public static float setAppliedRollRate(SensorActivity activity, float appliedRollRate) {
        activity.appliedRollRate = appliedRollRate;
        return appliedRollRate;
    }

    public static float getRollRate(SensorActivity activity) {
        return activity.rollRate;
    }

    public static KartSensorView getSensorView(SensorActivity activity) {
        return activity.sensorView;
    }

    /** Called when previously paused activity is resumed. */
    @Override
    public void onResume() {
        super.onResume();
        refreshTimer.start(100);
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Kart connection changed callback. Starts the orientation updates once the connection is established, closes the
     * activity otherwise.
     */
    @Override
    public void onConnectionChanged(Kart source, boolean connected) {
        if (connected) {
            SensorOrientationProvider provider = (SensorOrientationProvider) sensorController;
            provider.running = true;
            provider.sensorManager.registerListener(provider, provider.sensor, SensorManager.SENSOR_DELAY_GAME);
        } else
            finish();
    }

    /* Sensor implementation */

    /**
     * View callback. Opens the settings through {@link #openSettings()}.
     *
     * @param source View that calls the callback.
     */
    @Override
    public void onViewReady(KartSensorView source) {
        openSettings();
    }

    @Override
    public void onPointerMoved(KartSensorView nativeView, PointF finger) {
        // Touch drive is ignored while the tilt warning is active. The speed is the negated finger
        // y, which is also kept as rollRate.
        if (tiltWarningStart == 0) {
            this.kart.setDriveSpeed(-finger.y);
            rollRate = -finger.y;
        }
    }

    @Override
    public void onOrientationChanged(float azimuth, float pitch) {
        // A pitch more than 55 from 90, that is outside 35 to 145, stops steering and drive once,
        // when the warning begins. The timestamp is refreshed on every out-of-range reading, so
        // the warning clears only 500 ms after the last bad one.
        if (Math.abs(pitch - 90) > 55) {
            if (tiltWarningStart == 0) {
                sensorView.setShowTiltWarning(true);
                this.kart.setSteering(0);
                this.kart.setDriveStep(0);
            }
            tiltWarningStart = System.currentTimeMillis();
            return;
        } else if (tiltWarningStart + 500 < System.currentTimeMillis()) {
            sensorView.setShowTiltWarning(false);
            tiltWarningStart = 0;
        }

        // Azimuth is clamped to 30..120, so tilt ranges from -60 to +30, and a dead zone of ±6
        // sends 0.
        float azimuthInDegrees = Math.min(120, Math.max(30, azimuth));
        float tilt = azimuthInDegrees - 90;
        if (Math.abs(tilt) > 6) {
            float signum = Math.signum(tilt);
            // Example: tilt 20 gives -(24 - 6) / 30 = -0.6, and tilt 7 gives -0.08, so leaving the
            // dead zone starts near zero.
            float steering = -(Math.abs(tilt) * 1.2f - 6) * signum;

            steering /= 30.0f; // limit to +-1

            // The difference from the kart's current steering builds up across readings. A steady
            // gap of 0.04 is sent on the third reading, which limits how many commands go out.
            accumulatedError += Math.abs(this.kart.getSteering() - steering);
            // only send a new value once the accumulated change is large enough
            if (accumulatedError > 0.1f) {
                this.kart.setSteering(steering);
                accumulatedError = 0;
            }

        } else
            this.kart.setSteering(0);
    }

    /* Interface implementation of KartListener */

    /**
     * Kart battery level changed callback. Updates the view field for the battery level.
     *
     * @param source         Public KartService identification.
     * @param batteryLevel Current battery level.
     */
    @Override
    public void onBatteryLevelChanged(Kart source, float batteryLevel) {
        sensorView.setBatteryLevel(batteryLevel);
    }

    /**
     * Position changed callback. Updates the steering position shown by the view when it lies between -1 and 1.
     *
     * @param source             Public KartService identification.
     * @param normalizedPosition Current normalized position.
     */
    @Override
    public void onPositionChanged(Kart source, int currentStripe, float normalizedPosition) {
        // Positions outside -1..1 are dropped and leave the view unchanged.
        if (normalizedPosition >= -1 && normalizedPosition <= 1)
            sensorView.setSteeringPosition(normalizedPosition);
    }

    /**
     * Kart service error callback. Show error as toast message.
     *
     * @param source  Public KartService identification.
     * @param message Error message.
     */
    @Override
    public void onKartError(Kart source, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * This method is called if a sensor has been changed.
     */
    @Override
    public void onSensorValueChanged(Kart source, KartSensor sensor,
                                     int value) {
        // Only HallSensorCounter1 is shown, as the distance.
        if (sensor == KartSensor.HallSensorCounter1)
            sensorView.setDistance(value);
    }

    @Override
    public void onKartReady(Kart source) {

    }

    @Override
    public void onSafetyStateChanged(Kart source, boolean safetyMode) {

    }
}
