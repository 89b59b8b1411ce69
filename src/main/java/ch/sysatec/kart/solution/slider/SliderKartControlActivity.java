package ch.sysatec.kart.solution.slider;

import android.content.Context;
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
import ch.sysatec.kart.ui.AbstractKartControlActivity;

import ch.sysatec.kart.solution.R;

/**
 * This activity implements a slider remote control for the Kart.
 * 
 * The user controls the kart's steering and speed using two sliders, which can also be driven by the orientation
 * sensor. Progress bars display the steering position and the battery level of the kart.
 */ 
public class SliderKartControlActivity extends AbstractKartControlActivity implements SeekBar.OnSeekBarChangeListener, 
                                                                       CompoundButton.OnCheckedChangeListener, 
                                                                       SensorEventListener {
    
	/**
	 * Root view whose controls are enabled and disabled together with setEnabledForAllSubviews.
	 */
	public View sliderLayout;
		
    /** The seekbar used to control the drive speed of the kart. */
    public SeekBar driveSpeedSeekBar;
    
    /** The progress bar used as a display of the steering position of the wheel. */
    public ProgressBar steeringPositionBar;

    /** The seekbar used to control the steering position of the kart. */ 
    public SeekBar steeringPositionSeekBar;

    /** The text view used as a display for the drive speed. */
    public TextView driveSpeedDisplay;
    
    /** The progress bar used as a display of the kart battery level. */
    public ProgressBar batteryLevelBar;
    
    /**
     * sensorListening tracks whether this activity is registered, so that register and unregister
     * each happen once. lastSensorUpdate throttles how often sensor events move the bars.
     */
    public SensorManager sensorManager;
    public boolean sensorListening = false;
    public long lastSensorUpdate = 0;
    
    public ToggleButton steeringSensorToggle;
    public ToggleButton speedSensorToggle;

    /**
     * Creates the SliderKartControlActivity.
     * 
     * The content view layout is loaded and all the UI elements are initialized such as the seekbars and the drive
     * speed. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.slider_layout);
        this.sliderLayout = findViewById(R.id.SliderLayout);
        
        batteryLevelBar = (ProgressBar) findViewById(R.id.BatteryLevelSeekBar);
        
        steeringPositionBar = (ProgressBar) findViewById(R.id.SteeringPositionStatusSeekBar);
        
        driveSpeedDisplay = (TextView) findViewById(R.id.DriveSpeedDisplay);
        driveSpeedSeekBar = (SeekBar) findViewById(R.id.DriveSpeedSeekBar);
        driveSpeedSeekBar.setOnSeekBarChangeListener(this);
        
        steeringPositionSeekBar = (SeekBar) findViewById(R.id.SteeringPositionControlSeekBar);
        steeringPositionSeekBar.setOnSeekBarChangeListener(this);
        
        this.steeringSensorToggle = (ToggleButton) findViewById(R.id.EnableSteeringPositionFromSensor);
        this.steeringSensorToggle.setOnCheckedChangeListener(this);
        this.speedSensorToggle = (ToggleButton) findViewById(R.id.EnableSpeedFromSensor);
        this.speedSensorToggle.setOnCheckedChangeListener(this);
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Disables the controls until a connection is reported.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with the controls disabled; only connectionStatusChanged(true) enables
        // them again.
        setEnabledForAllSubviews(this.sliderLayout, false);        
        // The sensor released by onPause listens again while a toggle is still checked.
        onCheckedChanged(this.speedSensorToggle, this.speedSensorToggle.isChecked());
    }
    
    /**
     * The slider change listener. 
     * 
     * This function is called when the slider is moved.
     * 
     * @param seekBar - The seekbar that has been moved.
     * @param progress - The new progress of the seekbar.
     * @param fromUser - A Boolean value indicating whether the change was caused by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	switch (seekBar.getId()) {
    	case R.id.DriveSpeedSeekBar:
    		// Seek bar progress is offset by 15, so progress 0 sends -15 and progress 15 sends 0.
    		this.kart.setDriveSpeed(progress - 15);
    		driveSpeedDisplay.setText(String.valueOf(progress - 15));
    		break;
    	case R.id.SteeringPositionControlSeekBar:
    		// Maps progress to steering: 0 gives -1.0, 5000 gives 0.0 and 10000 gives 1.0.
    		this.kart.setSteeringPositionNormalized((((float) progress) / 5000 - 1.0f));
    		break;
    	}
    }

    /**
     * This function is called when the user starts touching the seekbar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing 	
    }

    /**
     * This function is called when the user stops touching the seekbar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing 	
    }
    
	/**
	 * Event called when a sequence completes. It is defined to do nothing. 
	 * 
	 * @param kart - The Kart.
	 */
	@Override
	public void sequenceCompleted(Kart kart) {
		
		
	}

	/**
	 * Event called every time the Kart battery level changes. It updates the indicator. 
	 * 
	 * @param value - The new battery level.
	 */
	@Override
	public void batteryVoltageChanged(Kart kart, float value) {
		
		// The level is scaled to the range of the progress bar
		batteryLevelBar.setProgress((int)(value * 1000));
	}

	/**
	 * Event called every time the Kart steering sensor position changes. It updates the indicator. 
	 * 
	 * @param position - The steering position in steps.
	 * @param normalizedPosition - The new steering sensor value.
	 */
	@Override
	public void steeringPositionChanged(Kart kart, int position, float normalizedPosition) {
		
		// The position is shifted and scaled to the range of the progress bar
		steeringPositionBar.setProgress((int)((1+normalizedPosition) * 5000));
	}

	/**
	 * Event called every time a message is received from the Kart. 
	 * It shows an information message on user's screen.
	 * 
	 * @param message - The message in question.
	 */
	@Override
	public void message(Kart kart, String message) {
		
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Event called every time the link connects or disconnects. It enables the controls when connected and closes
	 * the activity when disconnected.
	 * 
	 * @param connected - True of false depending on the fact that the device is connected or not.
	 */
	@Override
	public void connectionStatusChanged(Kart kart, boolean connected) {
	    // A disconnect disables the controls and then closes the activity.
	    setEnabledForAllSubviews(SliderKartControlActivity.this.sliderLayout, connected);   
			
		if(!connected) {
			finish();
		}	
	}

	/**
	 * Event called every time the steering position is reached or left. It is defined to do nothing.
	 * 
	 * @param reached - True of false depending on the fact that the position is reached or not.
	 */
	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean reached) {
		

	}
	
    /**
     * Maps a sensor value around zero to the range of a seekbar, centered on its middle and clamped to its bounds.
     */
    public final int scaleToRange(float v, int range) {
        final float k = 50.0f;
         
        // The result is range/2 plus v*range/100. With range 10000, v=10 gives 6000, v=50 gives
        // 10000, and v=-60 gives -1000, which is clamped to 0.
        float f = (float) ((range / 2.0) + ((v * range) / k / 2.0f));
        if (f > range) {
            f = range;
        }
        else if (f < 0) {
            f = 0;
        }
        return (int) f;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final long now = System.currentTimeMillis();
        // Seek bars move at most once every 50 ms, and events in between are dropped. Only
        // orientation events reset the timer.
        if (now - this.lastSensorUpdate > 50) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                final float[] value = event.values;
                if (speedSensorToggle.isChecked()) {
                    // Orientation value[2] is the roll in degrees. Roll 53.3 gives input 0, which
                    // puts the bar at its midpoint. Roll 20 or less drives the bar to its maximum,
                    // and roll 86.7 or more drives it to 0.
                    driveSpeedSeekBar.setProgress(scaleToRange(-value[2] * 1.5f + 80.0f, this.driveSpeedSeekBar.getMax()));
                }
                if (steeringSensorToggle.isChecked()) {
                    // The pitch is negated so the steering bar moves the other way from the raw
                    // reading.
                    steeringPositionSeekBar.setProgress(scaleToRange(-value[1], this.steeringPositionSeekBar.getMax()));
                }
                this.lastSensorUpdate = now;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Stays registered while either toggle is checked, and unregisters only when both are off.
        if (speedSensorToggle.isChecked() || steeringSensorToggle.isChecked()) {
            if (!sensorListening) {
                sensorListening = true;
                // A rate of 100000 is a sampling period in microseconds, which is 100 ms between
                // events.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 100000);
            }
        }
        else {
            if (sensorListening) {
                sensorManager.unregisterListener(this);
                sensorListening = false;
            }
        }
    }

    /**
     * Event called when the system is going into the background. 
     * 
     * This method is always called at the start of the sequence that might make the activity eventually destroyed.
     * It unregisters the sensor listener as it is not necessary.
     */
    @Override
    public void onPause() {
        if (sensorListening) {
            sensorManager.unregisterListener(this);
            // Resetting the flag lets the next toggle change register the listener again.
            sensorListening = false;
        }
        super.onPause();
    }
}
