package ch.sysatec.kart.solution.telecommand;

import android.os.Bundle;
import android.widget.Toast;

import kart.sdk.core.controls.telecommand.TelecommandView;
import kart.sdk.core.controls.telecommand.TelecommandListener;
import kart.sdk.core.KartActivity;
import kart.sdk.core.Kart;

import java.util.Locale;

/**
 * Activity that drives the kart from a telecommand view.
 */
public class TelecommandActivity extends KartActivity  implements TelecommandListener {

    public TelecommandView display;


	@Override
	public void throttleChanged(TelecommandView display, float throttle) {
		// The cast truncates toward zero, so a throttle of 0.5 gives 7 steps, not 8.
		kart.setDriveSpeedSteps((int) (throttle * 15));
	}

	@Override
	public void steeringChanged(TelecommandView display, float steering) {
		kart.setSteeringPosition(steering);
	}
	
	@Override
	public void busyStatusChanged(Kart sender, boolean busy) {
		
	}
	
	@Override
	public void stateChanged(Kart sender) {
		
	}

	@Override
	public void connectionStatusChanged(Kart sender, boolean armed) {
        // Closes the screen as soon as the status turns false.
        if(armed == false) this.finish();
	}

	@Override
	public void batteryLevelChanged(Kart sender, float batteryLevel) {
		display.setLedColor(batteryLevel * 100);
		// Shown as a whole percent: 0.736 prints "74 %". Locale.ENGLISH keeps the digits the same
		// on every device locale.
		display.setText(String.format(Locale.ENGLISH, "%.0f", batteryLevel * 100) + " %");
	}

	@Override
	public void steeringPositionChanged(Kart sender, int steps, float position) {
		
	}

	@Override
	public void messageReceived(Kart sender, String info) {
        Toast.makeText(TelecommandActivity.this, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        super.initialize();

        // Register this class as listener for telecommand events
        display = new TelecommandView(this);
		display.setListener(this);
		
        setContentView(display);
	}
}
