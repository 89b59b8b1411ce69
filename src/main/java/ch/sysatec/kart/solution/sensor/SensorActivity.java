package ch.sysatec.kart.solution.sensor;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.KartStatusRegisterListener;
import ch.sysatec.kart.demo.DemoView;
import ch.sysatec.kart.demo.DemoViewListener;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import ch.sysatec.utils.Timer;
import ch.sysatec.utils.sensor.RotationSensorListener;
import ch.sysatec.utils.sensor.RotationSensorManager;
import ch.sysatec.utils.sensor.SoftwareRotationManager;
import lib.kart.control.sensor.tilt.DriveUpdateTask;

/**
 * Activity which controls the kart with the device orientation and the touch input on a
 * {@link DemoView}.
 */
public class SensorActivity extends AbstractKartControlActivity
        implements DemoViewListener, RotationSensorListener, KartStatusRegisterListener {

    public RotationSensorManager sensorController;
    public DemoView sensorView;
    /**
     * The timer is bound to this activity at construction and only runs between start in onResume
     * and the reset in onPause.
     */
    public Timer refreshTimer = new DriveUpdateTask(this);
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

        sensorView = new DemoView(this);
        setContentView(sensorView);
        sensorView.requestFocus();
        sensorView.setListener(this);

        sensorController = RotationSensorManager.getRotationSensor(this, this, RotationSensorManager.DEFAULT_SMOOTHING);
        kart.addStatusRegisterListener(this);
    }

    /** Called when previously created activity is paused. Stops the refresh timer and the orientation updates. */
    @Override
    public void onPause() {
        // Stopping the timer halts it until onResume starts it again.
        refreshTimer.stop();
        // The sensor listener is registered only in connectionStatusChanged, so after a resume
        // orientation updates return only once a connection is reported again.
        sensorController.onPause();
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

    public static DemoView getSensorView(SensorActivity activity) {
        return activity.sensorView;
    }

    /** Called when previously paused activity is resumed. */
    @Override
    public void onResume() {
        super.onResume();
        refreshTimer.schedulePeriodically(100);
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
    public void connectionStatusChanged(Kart source, boolean connected) {
        if (connected) {
            sensorController.onResume();
        } else
            finish();
    }

    /* Sensor implementation */

    /**
     * View callback. Opens the settings through {@link #showKartSetupPopup()}.
     *
     * @param source View that calls the callback.
     */
    @Override
    public void menuRequested(DemoView source) {
        showKartSetupPopup();
    }

    @Override
    public void virtualJoystickPositionChanged(DemoView view, PointF finger) {
        // Touch drive is ignored while the tilt warning is active. The speed is the negated finger
        // y, which is also kept as rollRate.
        if (tiltWarningStart == 0) {
            this.kart.setDriveSpeedNormalized(-finger.y);
            rollRate = -finger.y;
        }
    }

    /** The software rotation manager gives the pitch beside the rotation angle. */
    @Override
    public void onRotationChanged(float angle) {
        onOrientationChanged(angle, ((SoftwareRotationManager) sensorController).getPitchDegAngle());
    }

    public void onOrientationChanged(float azimuth, float pitch) {
        // A pitch more than 55 from 90, that is outside 35 to 145, stops steering and drive once,
        // when the warning begins. The timestamp is refreshed on every out-of-range reading, so
        // the warning clears only 500 ms after the last bad one.
        if (Math.abs(pitch - 90) > 55) {
            if (tiltWarningStart == 0) {
                sensorView.setShowTiltWarning(true);
                this.kart.setSteeringPositionNormalized(0);
                this.kart.setDriveSpeed(0);
            }
            tiltWarningStart = System.currentTimeMillis();
            return;
        } else if (tiltWarningStart + 500 < System.currentTimeMillis()) {
            sensorView.setShowTiltWarning(false);
            tiltWarningStart = 0;
        }

        // Azimuth is clamped to 60..120, so tilt ranges from -30 to +30, and a dead zone of ±6
        // sends 0.
        float azimuthInDegrees = Math.min(120, Math.max(60, azimuth));
        float tilt = azimuthInDegrees - 90;
        if (Math.abs(tilt) > 6) {
            float signum = Math.signum(tilt);
            // Example: tilt 20 gives -(24 - 6) / 30 = -0.6, and tilt 7 gives -0.08, so leaving the
            // dead zone starts near zero.
            float steering = -(Math.abs(tilt) * 1.2f - 6) * signum;

            steering /= 30.0f; // limit to +-1

            // The difference from the kart's current steering builds up across readings. A steady
            // gap of 0.04 is sent on the third reading, which limits how many commands go out.
            accumulatedError += Math.abs(this.kart.getSteeringControlPositionNormalized() - steering);
            // only send a new value once the accumulated change is large enough
            if (accumulatedError > 0.1f) {
                this.kart.setSteeringPositionNormalized(steering);
                accumulatedError = 0;
            }

        } else
            this.kart.setSteeringPositionNormalized(0);
    }

    /* Interface implementation of KartListener */

    /**
     * Kart battery level changed callback. Updates the view field for the battery level.
     *
     * @param source         Public KartService identification.
     * @param batteryLevel Current battery level.
     */
    @Override
    public void batteryVoltageChanged(Kart source, float batteryLevel) {
        sensorView.setBatteryLevel(batteryLevel);
    }

    /**
     * Position changed callback. Updates the steering position shown by the view when it lies between -1 and 1.
     *
     * @param source             Public KartService identification.
     * @param normalizedPosition Current normalized position.
     */
    @Override
    public void steeringPositionChanged(Kart source, int currentStripe, float normalizedPosition) {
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
    public void message(Kart source, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * This method is called if a status register has been changed.
     */
    @Override
    public void statusRegisterHasChanged(Kart source, KartStatusRegister register,
                                         int value) {
        // Only HallSensorCounter1 is shown, as the distance.
        if (register == KartStatusRegister.HallSensorCounter1)
            sensorView.setDistance(value);
    }

    @Override
    public void sequenceCompleted(Kart source) {

    }

    @Override
    public void steeringPositionReachedChanged(Kart source, boolean reached) {

    }
}
