/*
 * Drives the kart from two seek bars, one for speed and one for steering, and can also move those
 * bars from the phone's orientation sensor. Every bar change goes through onProgressChanged, which
 * is the only place that sends commands to the kart, whether the bar was dragged or set from
 * sensor readings. Kart callbacks update the battery and steering-position bars, and they enable
 * the controls only while the connection is online. The sensor listener is registered while the
 * activity is resumed and either toggle is on. orientationsensorEnabled records that registration,
 * so start and stop can safely be called repeatedly.
 */
package ch.sysatec.kart.slider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

public class SliderKartControlActivity extends AbstractKartControlActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, SensorEventListener {
	private SensorManager sensorManager;
	
	private View view;

	private ProgressBar batteryLevel;
	private ProgressBar steeringPosition;
	private TextView speedDisplay;
	private SeekBar speedControlSeekBar;
	private SeekBar steeringControlSeekBar;
	private ToggleButton enableSteeringSens;
	private ToggleButton enableSpeedSens;
	
	/**
	 * Sampling period passed to registerListener, in microseconds, so readings are requested every
	 * 100 ms.
	 */
	private static final int SENSOR_RATE = 100000;
	/**
	 * Minimum gap in milliseconds between two applied sensor readings; events that arrive sooner
	 * are dropped.
	 */
	private static final long SENSOR_MEASURE_INT = 50;
	private static final int MAX_SENSOR_ANGLE = 50; //Maximum angle for the orientation sensor in degree
	/**
	 * True while this activity is registered with the sensor manager; it prevents registering or
	 * unregistering twice.
	 */
	private boolean orientationsensorEnabled = false;
	private long lastOrientationMeasureTime = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider_layout);
		view = findViewById(R.id.SliderLayout);
		batteryLevel = (ProgressBar) findViewById(R.id.BatteryLevelSeekBar);
		steeringPosition = (ProgressBar) findViewById(R.id.SteeringPositionStatusSeekBar);
		speedDisplay = (TextView) findViewById(R.id.DriveSpeedDisplay);
		speedControlSeekBar = (SeekBar) findViewById(R.id.DriveSpeedSeekBar);
		speedControlSeekBar.setOnSeekBarChangeListener(this);
		steeringControlSeekBar = (SeekBar) findViewById(R.id.SteeringPositionControlSeekBar);
		steeringControlSeekBar.setOnSeekBarChangeListener(this);
		enableSteeringSens = (ToggleButton) findViewById(R.id.EnableSteeringPositionFromSensor);
		enableSteeringSens.setOnCheckedChangeListener(this);
		enableSpeedSens = (ToggleButton) findViewById(R.id.EnableSpeedFromSensor);
		enableSpeedSens.setOnCheckedChangeListener(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		setEnabledForAllSubviews(view, false);	// Disable all controls until driver is connected
		// The sensor released by onPause listens again while a toggle is still on.
		onCheckedChanged(enableSpeedSens, enableSpeedSens.isChecked());
	}

	@Override
	public void onPause() {
		// Unregistering stops sensor delivery while paused; onResume re-evaluates the toggles to
		// register again.
		if (orientationsensorEnabled) {
			stopOrientationSensor();
		}
		super.onPause();
	}

	@Override
	public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
		// Maps the normalized position -1..1 to 0..10000: -1 gives 0, 0 gives 5000 and 1 gives
		// 10000.
		steeringPosition.setProgress((int)((normalizedPosition + 1) * 5000));
	}

	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean reached) {
		// Do nothing
	}

	@Override
	public void batteryVoltageChanged(Kart kart, float level) {
		// Scales the level by 1000, so 0.75 shows as 750.
		batteryLevel.setProgress((int)(level * 1000));
	}

	@Override
	public void sequenceCompleted(Kart kart) {
		// Do nothing
	}

	@Override
	public void connectionStatusChanged(Kart kart, boolean online) {
		setEnabledForAllSubviews(view, online);
		// Going offline closes the activity instead of leaving a disabled screen.
		if (!online) {
			finish();
		}
	}

	@Override
	public void message(Kart kart, String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is ignored, so setProgress calls made from sensor readings also reach the kart
		// here.
		switch (seekBar.getId()) {
		case R.id.DriveSpeedSeekBar :
			// Progress is shifted by 15, so progress 0 sends -15 and progress 30 sends 15; the
			// display shows the same shifted value.
			kart.setDriveSpeed(progress - 15);
			speedDisplay.setText(String.valueOf(progress - 15));
			break;
		case R.id.SteeringPositionControlSeekBar:
			// Inverse of the mapping in steeringPositionChanged: progress 2500 gives -0.5 and 5000
			// gives 0.
			kart.setSteeringPositionNormalized(progress / 5000.0f - 1.0f);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Which button changed does not matter; the sensor stays registered as long as either
		// toggle is on, and onResume relies on this to restore it.
		if (enableSpeedSens.isChecked() || enableSteeringSens.isChecked()) {
			startOrientationSensor();
		} else {
			stopOrientationSensor();
		}
	}

	
	private void startOrientationSensor() {
		if (!orientationsensorEnabled) {
			orientationsensorEnabled = true;
			// Orientation events then arrive through onSensorChanged.
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SENSOR_RATE);
		}
	}

	private void stopOrientationSensor() {
		if (orientationsensorEnabled) {
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
			orientationsensorEnabled = false;
		}
	}
	
	/**
	 * Convert angle to progress for seekbar
	 * @param angle angle in degree (positive and negative)
	 * @param max maximum possible for seek bar
	 * @return progress value between 0 and max
	 */
	private int convertAngleToProgress(float angle, int max) {
		//normalized between 0 and max
		float progress = angle * max / MAX_SENSOR_ANGLE / 2;
		// Zero degrees lands at half the range, so ±MAX_SENSOR_ANGLE spans 0..max; for max 100, 25
		// degrees gives 75 and 70 degrees gives 120, which is clamped to 100.
		progress += max / 2;
		
		if (progress > max){
			progress = max;
		}
		else if (progress < 0) {
			progress = 0;
		}
		// The cast truncates toward zero, so 74.9 becomes 74.
		return (int) progress;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] orientations;
		long currentTime = System.currentTimeMillis();

		// Throttle: events within 50 ms of the last applied reading are dropped, and the timestamp
		// only advances when a reading is applied.
		if (currentTime - lastOrientationMeasureTime <= SENSOR_MEASURE_INT)
			return;
		
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			orientations = event.values;
		
			if (enableSpeedSens.isChecked()) {
				//Speed based on roll orientation (left-right). Need to negate!			
				float roll = -orientations[2];
				//Scale the roll and add an offset of 80 degree to the angle
				roll = 1.5f * roll + 80;
				// Example with a bar max of 30: values[2] of 60 gives roll -60, which becomes -10
				// after scaling and offset. Progress is then -10*30/50/2+15 = 12, and
				// onProgressChanged sends speed -3.
				speedControlSeekBar.setProgress(convertAngleToProgress(roll, speedControlSeekBar.getMax()));
			}
		
			if (enableSteeringSens.isChecked()) {
				//Steering based on pitch orientation (front-back). Need to negate!
				float pitch = -orientations[1];				 
				// Pitch is passed without scaling, so ±50 degrees covers the full steering range.
				int steeringProgress = convertAngleToProgress(pitch, steeringControlSeekBar.getMax());
				steeringControlSeekBar.setProgress(steeringProgress);
			}
			lastOrientationMeasureTime = currentTime;
		}

	}

}
