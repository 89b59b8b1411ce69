package lib.kart.control.sensor.tilt;

import ch.sysatec.kart.solution.sensor.SensorActivity;
import ch.sysatec.utils.Timer;

/**
 * Each tick eases the sensor screen's applied roll rate a quarter of the way toward its roll rate
 * and shows it on the sensor view.
 */
public class DriveUpdateTask extends Timer {

    private final SensorActivity activity;

    public DriveUpdateTask(SensorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeout() {
        float applied = SensorActivity.getAppliedRollRate(activity);
        applied += (SensorActivity.getRollRate(activity) - applied) / 4;
        SensorActivity.getSensorView(activity).setRollRate(SensorActivity.setAppliedRollRate(activity, applied));
    }
}
