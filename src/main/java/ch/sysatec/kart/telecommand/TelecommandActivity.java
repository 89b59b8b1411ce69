/*
 * Shows a full-screen TelecommandView in landscape and connects it to the kart. Stick movements
 * reported by the view are forwarded as normalized drive speed and steering. Battery updates from
 * the kart become the view's LED color and percentage text. Controls are disabled on resume and
 * enabled only while the connection is online, and losing the connection finishes the activity.
 */
package ch.sysatec.kart.telecommand;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

public class TelecommandActivity extends AbstractKartControlActivity implements TelecommandViewListener {
	
	private TelecommandView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		view = new TelecommandView(this);
		view.setListener(this);
		setContentView(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		setEnabledForAllSubviews(view, false);	// Disable all controls until driver is connected
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void driveSpeedChanged(TelecommandView view, float normalizedDriveSpeed) {
		kart.setDriveSpeedNormalized(normalizedDriveSpeed);
	}

	@Override
	public void steeringPositionChanged(TelecommandView view, float normalizedPosition) {
		kart.setSteeringPositionNormalized(normalizedPosition);
	}

	@Override
	public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
		// Do nothing
	}

	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean reached) {
		// Do nothing
	}

	@Override
	public void batteryVoltageChanged(Kart kart, float level) {
		// The level is used as a 0..1 fraction: 0.42 becomes 42, which gives an orange LED and the
		// text "42 %".
		view.setLedColor(level * 100);
		view.setText(String.format("%.0f", level * 100) + " %");
	}

	@Override
	public void sequenceCompleted(Kart kart) {
		// Do nothing
	}

	@Override
	public void connectionStatusChanged(Kart kart, boolean online) {
		setEnabledForAllSubviews(view, online);
		if (!online) {
			finish();
		}
	}

	@Override
	public void message(Kart kart, String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
