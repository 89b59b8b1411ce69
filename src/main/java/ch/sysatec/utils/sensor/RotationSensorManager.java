/*
 * Base for rotation sensors that take readings from the system sensor service and pass smoothed
 * values to a listener. Subclasses register and unregister in onResume and onPause. In
 * onSensorChanged they blend each event into the shared array g with smoothArray, starting from
 * fixed calibration values. The factory hands out only the software-based manager.
 */
package ch.sysatec.utils.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import ch.sysatec.kart.BuildConfig;

public abstract class RotationSensorManager implements SensorEventListener {

    /**
     * Copied into g by the constructor, so smoothing starts from these values rather than zeros;
     * the third entry is standard gravity.
     */
    private static final float[] CALIBRATION_DEFAULT = new float[]{0.3f, -0.150f, SensorManager.GRAVITY_EARTH};
    /**
     * With a factor of 1, each reading replaces the stored value outright.
     */
    public static final float NO_SMOOTHING = 1;
    public static final float DEFAULT_SMOOTHING = 8;
    private static final String TAG = RotationSensorManager.class.getSimpleName();

    protected final SensorManager mSensorManager;

    protected final RotationSensorListener mListener;
    protected final float mSmoothing;
    protected final float g[] = new float[3];

    protected float mRotationDegAngle;

    public static RotationSensorManager getRotationSensor(final Context context, final RotationSensorListener listener,
                                      final float smoothing) {
        final SoftwareRotationManager srm = SoftwareRotationManager.getSensor(context, listener, smoothing);
        if (srm == null) {
            // Throws instead of returning null, so callers of this factory never receive a null
            // manager.
            throw new IllegalAccessError("No accelerometer sensor available !");
        }
        Log.d(TAG, "Use the software sensor manager");
        return srm;
    }

    protected RotationSensorManager(final Context context, final RotationSensorListener listener,
                             final float smoothing) {
        mListener = listener;
        mSmoothing = smoothing;
        System.arraycopy(CALIBRATION_DEFAULT, 0, g, 0, CALIBRATION_DEFAULT.length);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public abstract void onResume();

    public abstract void onPause();

    @Override
    public abstract void onSensorChanged(final SensorEvent event);

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    protected static void smoothArray(final float[] sourceArray, final float[] values, final float smooth) {
        if (BuildConfig.DEBUG && values.length != sourceArray.length) {
            throw new AssertionError("Array size do not match !");
        }
        for (int i = 0; i < values.length; i++) {
            // Moves each stored value a 1/smooth fraction toward the new reading; for example,
            // stored 0, reading 8 and smooth 8 give 1.
            sourceArray[i] += (values[i] - sourceArray[i]) / smooth;
        }
    }
}
