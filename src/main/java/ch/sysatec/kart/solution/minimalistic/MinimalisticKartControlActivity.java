/*
 * Minimal kart remote control screen. onCreate wires the layout's faster and slower buttons, four
 * LED check boxes, left and right steering buttons and settings button to this activity as
 * listener. The kart callbacks from the base class update the battery and stripe labels. The
 * controls start disabled on every resume and are enabled only when connectionStatusChanged
 * reports a connection; a lost connection closes the activity. Each input handler reads the
 * inherited kart field and sends one command per event.
 */
package ch.sysatec.kart.solution.minimalistic;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.ui.AbstractKartControlActivity;

import ch.sysatec.kart.solution.R;

public class MinimalisticKartControlActivity extends AbstractKartControlActivity
        implements View.OnClickListener, CheckBox.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * Written by batteryVoltageChanged with the charge as a percentage.
     */
    public TextView batteryVoltageView;
    /**
     * Shows the current stripe as text, and its colour shows whether the steering target is
     * reached.
     */
    public TextView positionTextView;
    /**
     * Parent of all controls, switched on or off as a whole through setEnabledForAllSubviews.
     */
    public View basicLayout;

    /* Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the view
        setContentView(R.layout.minimal_layout);

        // We need to set basicLayout, or we will never get enabled
        basicLayout = findViewById(R.id.BasicLayout);

        positionTextView = (TextView) findViewById(R.id.PositionTextView);
        // Status Text View
        batteryVoltageView = (TextView) findViewById(R.id.BatteryVoltage);

        // Faster and slower share onClick, which tells them apart by view id.
        Button fasterButton = (Button) findViewById(R.id.FasterButton);
        fasterButton.setOnClickListener(this);

        Button slowerButton = (Button) findViewById(R.id.SlowerButton);
        slowerButton.setOnClickListener(this);

        // One variable is reused for the four LED boxes, since onCheckedChanged tells them apart
        // by id and not by reference.
        CheckBox led;
        led = (CheckBox) findViewById(R.id.Led1);
        led.setOnCheckedChangeListener(this);

        led = (CheckBox) findViewById(R.id.Led2);
        led.setOnCheckedChangeListener(this);

        led = (CheckBox) findViewById(R.id.Led3);
        led.setOnCheckedChangeListener(this);

        led = (CheckBox) findViewById(R.id.Led4);
        led.setOnCheckedChangeListener(this);

        // The steering buttons use a touch listener instead of a click listener, so a press and a
        // release can send separate commands.
        Button LeftButton = (Button) findViewById(R.id.LeftButton);
        LeftButton.setOnTouchListener(this);

        Button RightButton = (Button) findViewById(R.id.RightButton);
        RightButton.setOnTouchListener(this);

        // The settings button also goes through onClick and opens the kart setup popup.
        findViewById(R.id.settings).setOnClickListener(this);
    }

    /**
     * Called when previously created activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when previously paused activity is resumed. Disables the controls until the kart is connected.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The controls stay disabled until connectionStatusChanged reports a connection, which
        // re-enables basicLayout.
        setEnabledForAllSubviews(basicLayout, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /* Interface implementation */

    @Override
    public void sequenceCompleted(Kart kart) {
    }

    @Override
    public void batteryVoltageChanged(Kart kart, float batteryLevel) {
        // batteryLevel is treated as a fraction, so 0.875 is shown as "87.50 %", with "%%" giving
        // the literal percent sign. The default locale sets the decimal separator.
        String voltageString = String.format("%.2f %%", batteryLevel * 100);
        batteryVoltageView.setText(voltageString);
    }

    @Override
    public void steeringPositionChanged(Kart kart, int currentStripe, float currentPosition) {
        // Only the stripe number is shown; currentPosition is not used here.
        positionTextView.setText(String.valueOf(currentStripe));
    }

    @Override
    public void message(Kart kart, String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void connectionStatusChanged(Kart kart, boolean enabled) {
        // The controls are disabled before finish, so no command can be sent while the activity
        // closes.
        setEnabledForAllSubviews(basicLayout, enabled);
        if (!enabled)
            finish();
    }

    @Override
    public void steeringPositionReachedChanged(Kart kart, boolean reached) {
        // Green while the steering target is reached, red otherwise, on the same view that shows
        // the stripe.
        positionTextView.setTextColor(reached ? Color.GREEN : Color.RED);
    }

    /* Interface implementation of CheckBox.OnCheckedChangeListener */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Kart kartService = this.kart;
        // Led1 to Led4 map to LED indices 0 to 3. Any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.Led1:
                kartService.setLed(0, isChecked);
                break;
            case R.id.Led2:
                kartService.setLed(1, isChecked);
                break;
            case R.id.Led3:
                kartService.setLed(2, isChecked);
                break;
            case R.id.Led4:
                kartService.setLed(3, isChecked);
                break;
        }
    }

    /* Interface implementation of OnTouchListener */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Kart kartService = this.kart;
        switch (v.getId()) {
            case R.id.LeftButton:
                // Steering lasts while the button is held: -1 for left and +1 for right on press,
                // back to 0 on release or when the touch is cancelled. Returning true consumes the
                // event, so the button's own touch handling does not run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    kartService.setSteeringPositionNormalized(-1);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    kartService.setSteeringPositionNormalized(0);
                }
                return true;

            case R.id.RightButton:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    kartService.setSteeringPositionNormalized(+1);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    kartService.setSteeringPositionNormalized(0);
                }
                return true;
        }

        // Touches on any other view are not consumed, so their default handling still runs.
        return false;
    }

    /* Interface implementation of OnClickListener */

    @Override
    public void onClick(View v) {
        Kart kartService = this.kart;
        switch (v.getId()) {
            case R.id.FasterButton:
                // Each click moves the speed one step from the value read back from the kart. No
                // limit is applied here, so repeated clicks keep counting up or down.
                kartService.setDriveSpeed(kartService.getDriveSpeed() + 1);
                break;
            case R.id.SlowerButton:
                kartService.setDriveSpeed(kartService.getDriveSpeed() - 1);
                break;
            case R.id.settings:
                showKartSetupPopup();
                break;
        }
    }
}
