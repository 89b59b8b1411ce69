/*
 * Forwards throttle and steering from a telecommand view to the kart, and shows kart feedback on
 * that view. onCreate builds the view and registers the activity as its listener. onResume
 * disables every control; connectionStatusChanged enables them when the kart reports a connection
 * and closes the activity when it reports a loss. The battery level appears both as an LED colour
 * and as a whole-number percentage.
 */
package ch.sysatec.kart.solution.telecommand;

import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.telecommand.TelecommandView;
import ch.sysatec.kart.telecommand.TelecommandViewListener;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;

import java.util.Locale;

/**
 * Activity that drives the kart from a telecommand view.
 */
public class TelecommandActivity extends AbstractKartControlActivity  implements TelecommandViewListener {

    public TelecommandView display;


	@Override
	public void driveSpeedChanged(TelecommandView view, float throttle) {
		// The normalized throttle is scaled to the kart's speed range and the cast drops any
		// fraction, so a throttle of 0.5 asks for half of MAXIMAL_SPEED.
		kart.setDriveSpeed((int) (throttle * Kart.MAXIMAL_SPEED));
	}

	@Override
	public void steeringPositionChanged(TelecommandView view, float steering) {
		kart.setSteeringPositionNormalized(steering);
	}
	
	@Override
	public void steeringPositionReachedChanged(Kart sender, boolean reached) {
		
	}
	
	@Override
	public void sequenceCompleted(Kart sender) {
		
	}

	@Override
	public void connectionStatusChanged(Kart sender, boolean connected) {
        setEnabledForAllSubviews(display, connected);
        // A lost connection ends the activity, so the view is never left open without a kart.
        if(connected == false) this.finish();
	}

	@Override
	public void batteryVoltageChanged(Kart sender, float batteryLevel) {
		// The level is treated as a fraction and scaled to a percentage, so 0.736 gives 73.6 here.
		display.setLedColor(batteryLevel * 100);
		// %.0f rounds rather than truncates, so a level of 0.736 is shown as "74 %".
		display.setText(String.format(Locale.ENGLISH, "%.0f", batteryLevel * 100) + " %");
	}

	@Override
	public void steeringPositionChanged(Kart sender, int steps, float position) {
		
	}

	@Override
	public void message(Kart sender, String info) {
        Toast.makeText(TelecommandActivity.this, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Register this class as listener for telecommand events
        display = new TelecommandView(this);
		display.setListener(this);
		
        setContentView(display);
	}

	@Override
	public void onResume() {
		super.onResume();
		setEnabledForAllSubviews(display, false);	// Disable all controls until driver is connected
	}
}
