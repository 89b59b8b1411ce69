/*
 * Callback that receives each newly smoothed rotation value from a rotation sensor manager.
 */
package ch.sysatec.utils.sensor;

public interface RotationSensorListener {

    void onRotationChanged(final float newRotationValue);

}
