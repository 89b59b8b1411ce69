package kart.sdk.core.controls.joystick;

import ch.sysatec.kart.solution.xyjoystick.XYJoystickActivity;
import ch.sysatec.utils.Timer;

/**
 * Each tick moves the joystick screen's steering by its throttle and shows it on the joystick
 * view as the spinning marker.
 */
public class JoystickUpdater extends Timer {

    private final XYJoystickActivity activity;

    public JoystickUpdater(XYJoystickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeout() {
        float steering = XYJoystickActivity.getSteering(activity) + XYJoystickActivity.getThrottle(activity);
        XYJoystickActivity.getJoystick(activity).setWheelSpin(XYJoystickActivity.setSteering(activity, steering));
    }
}
