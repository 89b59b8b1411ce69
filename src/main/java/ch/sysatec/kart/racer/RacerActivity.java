/*
 * Lets the user drive a kart from a touch cockpit: joystick positions reported by the RacerView
 * become drive speed and steering commands on the kart. Kart callbacks feed the steering wheel and
 * battery needle back into the view and show messages as toasts. Losing the connection closes the
 * screen.
 */
package ch.sysatec.kart.racer;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

public class RacerActivity extends AbstractKartControlActivity implements RacerViewListener {
	
	/* Lower factor -> lower speed */
	private static final float POWER_FACTOR = 0.5f;
	private RacerView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view = new RacerView(this);
		setContentView(view);
		view.requestFocus();
		// The view ignores touches until a listener is set, so no kart commands are sent before
		// this line.
		view.setListener(this);
	}

	@Override
	public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
		view.setSteeringPosition(normalizedPosition);
	}

	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean reached) {
	}

	@Override
	public void batteryVoltageChanged(Kart kart, float level) {
		view.setBatteryLevel(level);
	}

	@Override
	public void sequenceCompleted(Kart kart) {
		// Not used in this activity
	}

	@Override
	public void connectionStatusChanged(Kart kart, boolean online) {
		if (!online)
			finish();
	}

	@Override
	public void message(Kart kart, String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();	
	}

	@Override
	public void virtualJostickPositionChanged(RacerView view, PointF position) {
		// The joystick y axis runs from -1 at the top to 1 at the bottom, so it is negated to make
		// pushing up drive forward. For example, y = -1 gives 0.5 and y = 1 gives -0.5.
		kart.setDriveSpeedNormalized(POWER_FACTOR*-position.y);
		kart.setSteeringPositionNormalized(position.x);
	}
	
}
