/*
 * Feeds the device orientation sensor into the shared smoothing buffer and reports the smoothed
 * roll value to the listener. The factory returns null when no orientation sensor exists.
 * Otherwise onResume registers the sensor at game rate, onPause unregisters it, and each event in
 * between blends into g through smoothArray before the callback.
 */
package ch.sysatec.utils.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Simple rotation sensor using directly the sensor of the device.
 */
public class HardwareRotationManager extends RotationSensorManager {

    public static HardwareRotationManager getSensor(final Context context, final RotationSensorListener listener,
                                               final float smoothing) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final boolean orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
        // Callers must check for null, since a missing sensor yields no instance rather than an
        // exception.
        return !orientationSensor ? null : new HardwareRotationManager(context, listener, smoothing);
    }

    private HardwareRotationManager(final Context context, final RotationSensorListener listener,
                               final float smoothing) {
        super(context, listener, smoothing);
    }

    @Override
    public void onResume() {
        final Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        // Removes this listener from every sensor it was registered for, undoing the single
        // registration made in onResume.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // g keeps the running smoothed values across events, so each reading only nudges the
            // previous result.
            smoothArray(g, event.values, mSmoothing);
            if (mListener != null) {
                // Index 2 of the orientation values is the roll angle
                mListener.onRotationChanged(g[2]);
            }
        }
    }

}
