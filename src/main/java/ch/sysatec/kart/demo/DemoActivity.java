/*
 * Control screen that steers the kart by tilting the phone and sets drive speed from an on-screen
 * joystick. Kart callbacks feed steering position and battery voltage into DemoView for display,
 * and a lost connection closes the screen. The rotation sensor runs only between onResume and
 * onPause. A two-finger swipe in the view opens the kart setup popup.
 */
package ch.sysatec.kart.demo;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import ch.sysatec.utils.sensor.RotationSensorListener;
import ch.sysatec.utils.sensor.RotationSensorManager;

public class DemoActivity extends AbstractKartControlActivity
						  implements RotationSensorListener, DemoViewListener
{
	private RotationSensorManager rotationSensorManager;
	private DemoView view;
	
	// Constants
	private static final float CENTER_DEAD_ZONE_RATIO = 0.2f;
	/**
	 * Steering is sent only once the summed change since the last send exceeds this, which limits
	 * how often commands go out.
	 */
	private static final float MIN_ACCUMULATED_CHANGE = 0.1f;
	private static final float MAX_PHONE_ANGLE = 30.0f;
	
	// Steering change accumulated since the last position sent to the kart
	private float accumulatedChange = 0.0f;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        view = new DemoView(this);
        setContentView(view);
        view.requestFocus();
        view.setListener(this);
        
        // Its listener is this activity, so onRotationChanged receives the phone's angle.
        rotationSensorManager = RotationSensorManager.getRotationSensor(
        		this, this, RotationSensorManager.DEFAULT_SMOOTHING);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		rotationSensorManager.onResume();
	}
	
	@Override
	public void onPause()
	{
		rotationSensorManager.onPause();
		
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition)
	{
		// Values outside -1..1 are ignored and the wheel keeps its last position.
		if (normalizedPosition >= -1.0f && normalizedPosition <= 1.0f)
		{
			view.setSteeringPosition(normalizedPosition);
		}
	}

	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean positionReached) { }

	@Override
	public void batteryVoltageChanged(Kart kart, float voltage)
	{
		view.setBatteryLevel(voltage);
	}

	@Override
	public void sequenceCompleted(Kart kart) { }

	@Override
	public void connectionStatusChanged(Kart kart, boolean connected)
	{
		if (!connected)
		{
			// Closing on disconnect means steering never keeps sending to a lost kart from this
			// screen.
			finish();
		}
	}
	
	@Override
	public void message(Kart kart, String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	//
	// Steering through rotation sensor
	//
	@Override
	public void onRotationChanged(float angle)
	{
		// Clamps to 60..120 degrees, then shifts so upright is 0: 100 gives 10, and 130 gives 30.
		angle = Math.min(90.0f + MAX_PHONE_ANGLE, Math.max(90.0f - MAX_PHONE_ANGLE, angle)) - 90.0f;
		
		// Dead zone of 30 * 0.2 = 6 degrees; inside it the centre position 0 is sent on every
		// sensor event.
		if (Math.abs(angle) > MAX_PHONE_ANGLE * CENTER_DEAD_ZONE_RATIO)
		{
			// Maps 6..30 degrees onto 1.2..30: an angle of 10 gives 10 * 1.2 - 6 = 6.
			float correctedAngle = Math.abs(angle) * (1 + CENTER_DEAD_ZONE_RATIO) - MAX_PHONE_ANGLE * CENTER_DEAD_ZONE_RATIO;
			// Divides by 30 and flips the sign, so 10 degrees becomes -6 / 30 = -0.2 and -30
			// becomes +1.
			float normalizedPosition = -(Math.signum(angle) * correctedAngle) / MAX_PHONE_ANGLE;
			// Adds the gap between the kart's current control position and the new one: from 0 to
			// -0.2 this adds 0.2, above 0.1, so that step is sent and the sum is reset.
			accumulatedChange += Math.abs(kart.getSteeringControlPositionNormalized() - normalizedPosition);
			
			if (accumulatedChange > MIN_ACCUMULATED_CHANGE)
			{
				kart.setSteeringPositionNormalized(normalizedPosition);
				accumulatedChange = 0.0f;
			}
		}
		else
		{
			kart.setSteeringPositionNormalized(0.0f);
		}
	}
	
	//
	// Virtual joystick
	//
	@Override
	public void virtualJoystickPositionChanged(DemoView view, PointF normalizedPosition)
	{
		// DemoView gives y = -1 at the top of the joystick zone, so the sign is flipped and
		// pushing up drives forward; touches in the zone's border can give values slightly beyond
		// 1.
		kart.setDriveSpeedNormalized(-normalizedPosition.y);
	}

	@Override
	public void menuRequested(DemoView view)
	{
		showKartSetupPopup();
	}
}
