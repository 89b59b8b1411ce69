/*
 * Turns the position of a racer view's joystick into drive speed and steering commands for the
 * kart. Kart events feed back into the view as battery level, steering position and a distance
 * taken from a status register. onCreate creates the view and registers the activity with the
 * view, with the kart's events and with its status registers. A JoystickUpdater timer built with
 * this activity runs with a period of 100 only between onResume and onPause. The static accessors
 * expose throttle, steering and the view to code that holds an activity reference.
 */
package ch.sysatec.kart.solution.xyjoystick;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import kart.sdk.core.controls.joystick.JoystickUpdater;
import ch.sysatec.kart.racer.RacerView;
import ch.sysatec.kart.racer.RacerViewListener;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.KartStatusRegisterListener;
import ch.sysatec.utils.Timer;

/**
 * Activity that drives the kart from an XY joystick.
 */
public class XYJoystickActivity extends AbstractKartControlActivity implements RacerViewListener, KartStatusRegisterListener {

    public RacerView joystick;

    /**
     * Holds only the magnitude of the last vertical joystick position, between 0 and whatever
     * range the view reports.
     */
    public float throttle = 0;
    /**
     * Nothing in this class writes this field except setSteering.
     */
    public float steering = 0;

    public static float getSteering(XYJoystickActivity activity) {
        return activity.steering;
    }

    /**
     * Returns the stored value so that a caller can assign it and use it in a single expression.
     */
    public static float setSteering(XYJoystickActivity activity, float steering) {
        activity.steering = steering;
        return steering;
    }

    public static float getThrottle(XYJoystickActivity activity) {
        return activity.throttle;
    }

    public static RacerView getJoystick(XYJoystickActivity activity) {
        return activity.joystick;
    }

    @Override
    public void virtualJostickPositionChanged(RacerView joystick, PointF pos) {
        // The y value is negated, so a position of y = -0.8 is sent as a speed of 0.8 and y = 0.8
        // as -0.8.
        kart.setDriveSpeedNormalized(-pos.y);
        kart.setSteeringPositionNormalized(pos.x);

        // The sign is dropped, so forward and reverse positions with the same size, such as y =
        // -0.8 and y = 0.8, both store 0.8.
        throttle = Math.abs(pos.y);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Displays the joystick and registers its listener
        joystick = new RacerView(this);
        setContentView(joystick);
        joystick.requestFocus();
        joystick.setListener(this);

        // Add a listener to get kart events
        kart.addKartListener(this);
        kart.addStatusRegisterListener(this);
    }

    @Override
    public void connectionStatusChanged(Kart sender, boolean connected) {
        // Any disconnect closes the activity.
        if(!connected)
            finish();
    }

    @Override
    public void sequenceCompleted(Kart sender) {

    }

    @Override
    public void steeringPositionReachedChanged(Kart sender, boolean reached) {

    }

    @Override
    public void batteryVoltageChanged(Kart sender, float batteryLevel) {
        joystick.setBatteryLevel(batteryLevel);
    }

    @Override
    public void message(Kart sender, String message) {
        Toast.makeText(XYJoystickActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The timer is created together with the activity, but it only runs while onResume has
     * scheduled it and onPause has not yet stopped it.
     */
    public Timer poller
            = new JoystickUpdater(this);

    @Override
    public void steeringPositionChanged(Kart sender, int steps, float position) {
        joystick.setSteeringPosition(position);
    }

    @Override
    public void statusRegisterHasChanged(Kart sender, KartStatusRegister register, int value) {
        // Only the first hall sensor counter is shown, as a distance. Changes to any other
        // register are ignored.
        if (register == KartStatusRegister.HallSensorCounter1) {
            joystick.setDistance(value);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is scheduled again on every resume, and the stop in onPause balances each of
        // these calls.
        poller.schedulePeriodically(100);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the periodic task and drops any run already posted, so no tick arrives while the
        // activity is paused.
        poller.stop();
    }
}
