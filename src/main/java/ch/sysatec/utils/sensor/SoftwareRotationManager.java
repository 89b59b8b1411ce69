package ch.sysatec.utils.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Rotation sensor computed from the accelerometer: the smoothed gravity vector g gives the
 * device's rotation about the screen's normal (about 90 degrees when held upright in landscape)
 * and its pitch (90 degrees upright, 0 lying flat).
 */
public class SoftwareRotationManager extends RotationSensorManager {

    protected float mPitchDegAngle;

    /** Returns null when the device has no accelerometer. */
    public static SoftwareRotationManager getSensor(final Context context, final RotationSensorListener listener,
                                                    final float smoothing) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final boolean accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        return !accelerometer ? null : new SoftwareRotationManager(context, listener, smoothing);
    }

    private SoftwareRotationManager(final Context context, final RotationSensorListener listener,
                                    final float smoothing) {
        super(context, listener, smoothing);
    }

    public float getPitchDegAngle() {
        return mPitchDegAngle;
    }

    @Override
    public void onResume() {
        final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            smoothArray(g, event.values, mSmoothing);
            mRotationDegAngle = (float) Math.toDegrees(Math.atan2(g[0], g[1]));
            mPitchDegAngle = (float) Math.toDegrees(Math.atan2(Math.hypot(g[0], g[1]), g[2]));
            if (mListener != null) {
                mListener.onRotationChanged(mRotationDegAngle);
            }
        }
    }
}
