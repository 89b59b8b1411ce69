package ch.sysatec.kart.solution.xyjoystick;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import kart.sdk.core.controls.joystick.JoystickUpdater;
import kart.sdk.core.controls.joystick.JoystickView;
import kart.sdk.core.controls.joystick.JoystickListener;
import kart.sdk.core.KartActivity;
import kart.sdk.core.Kart;
import kart.sdk.core.StatusRegister;
import kart.sdk.core.KartListener;
import kart.sdk.core.timing.PeriodicTask;

/**
 * Activity that drives the kart from an XY joystick.
 */
public class XYJoystickActivity extends KartActivity implements JoystickListener, KartListener {

    public JoystickView joystick;

    public float throttle = 0;
    public float steering = 0;

    public static float getSteering(XYJoystickActivity activity) {
        return activity.steering;
    }

    public static float setSteering(XYJoystickActivity activity, float steering) {
        activity.steering = steering;
        return steering;
    }

    public static float getThrottle(XYJoystickActivity activity) {
        return activity.throttle;
    }

    public static JoystickView getJoystick(XYJoystickActivity activity) {
        return activity.joystick;
    }

    @Override
    public void positionChanged(JoystickView joystick, PointF pos) {
        // Y is negated, so a negative joystick y gives a positive drive speed.
        kart.setDriveSpeed(-pos.y);
        kart.setSteeringPosition(pos.x);

        // Only the magnitude is kept: y = -0.6 and y = 0.6 both store 0.6.
        throttle = Math.abs(pos.y);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initialize();

        // Displays the joystick and registers its listener
        joystick = new JoystickView(this);
        setContentView(joystick);
        joystick.requestFocus();
        joystick.setListener(this);

        // Add a listener to get kart events
        kart.addKartListener(this);
    }

    @Override
    public void connectionStatusChanged(Kart sender, boolean connected) {
        // Leaves the screen once the kart reports it is disconnected.
        if(!connected)
            finish();
    }

    @Override
    public void stateChanged(Kart sender) {

    }

    @Override
    public void busyStatusChanged(Kart sender, boolean busy) {

    }

    @Override
    public void batteryLevelChanged(Kart sender, float batteryLevel) {
        joystick.setBatteryLevel(batteryLevel);
    }

    @Override
    public void messageReceived(Kart sender, String message) {
        Toast.makeText(XYJoystickActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * This is built when the activity is constructed, before onCreate sets joystick. It only runs
     * after onResume starts it.
     */
    public PeriodicTask poller
            = new JoystickUpdater(this);

    @Override
    public void steeringPositionChanged(Kart sender, int steps, float position) {
        joystick.setSteeringPosition(position);
    }

    @Override
    public void statusRegisterChanged(Kart sender, StatusRegister hallSensorLocation, int stepCount) {
        // Only HallSensorCounter1 drives the distance readout. Other registers are ignored.
        if (hallSensorLocation == StatusRegister.HallSensorCounter1) {
            joystick.setDistance(stepCount);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every resume with an interval of 100. This is paired with the stop in
        // onPause.
        poller.start(100);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the periodic task.
        poller.interval = 0;
        // Drops any run already posted to the handler, so no tick arrives while the activity is
        // paused.
        poller.handler.removeCallbacks(poller.runnable);
    }
}
