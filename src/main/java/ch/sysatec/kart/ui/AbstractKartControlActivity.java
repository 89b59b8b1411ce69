/*
 * Base screen for driving one kart. onCreate takes the DiscoveryEntity from the launching intent
 * and loads any setup saved under that entity's uuid into the activity's Kart. Each onResume
 * connects the Kart to the entity and registers the activity as its listener, and onPause undoes
 * both, so the link only exists while the screen is in front. showKartSetupPopup binds dialog
 * controls to the live kart.setup(): every change is written at once, and the save button stores
 * the setup under the same file name onCreate reads.
 */
package ch.sysatec.kart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartHardwareSettings;
import ch.sysatec.kart.KartListener;
import ch.sysatec.kart.KartSetup;
import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

public abstract class AbstractKartControlActivity extends Activity implements KartListener {

    final static String INTENT_CATEGORY = "ch.sysatec.kart.RCA";
    /**
     * Key under which the launching intent must carry the DiscoveryEntity; the intent must have
     * extras at all, as only a missing or null value under this key is handled.
     */
    final static String EXTRAS_ENTITY = "KART_COMMUNICATION_ENTITY";

    /**
     * One Kart per activity instance, reconnected on every resume and disconnected on every pause.
     */
    protected final Kart kart = new Kart();
    /**
     * Set once in onCreate; onResume connects to it and the save button derives its file name from
     * its uuid.
     */
    private DiscoveryEntity entity;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entity = (DiscoveryEntity) getIntent().getExtras().get(EXTRAS_ENTITY);
        if (entity == null) {
            Toast.makeText(this, "Invalid Kart entity!", Toast.LENGTH_LONG).show();
            // Returning right after finish keeps the setup load below from dereferencing the null
            // entity.
            finish();
            return;
        }

        // File name is uuid plus ".kartsetup", the same name saveDefault writes, so a saved
        // default comes back on the next launch for that kart; a null result leaves the Kart's own
        // defaults in place.
        KartSetup persistentSetup = KartSetup.load(entity.getUuid() + ".kartsetup", this);
        if (persistentSetup != null) {
            kart.setup().apply(persistentSetup);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume: connect, then listen, then reset steering; onPause undoes the
        // first two.
        kart.connect(entity);
        kart.addKartListener(this);
        kart.resetSteering();
    }

    @Override
    public void onPause() {
        // Disconnect and unregister before super.onPause, so no kart callback reaches a paused
        // activity.
        kart.disconnect();
        kart.removeKartListener(this);

        super.onPause();
    }

    /**
     * Walks the whole subtree recursively; clearing focusability too keeps keyboard or D-pad focus
     * off disabled controls.
     */
    protected static void setEnabledForAllSubviews(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setFocusable(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++)
                setEnabledForAllSubviews(vg.getChildAt(i), enabled);
        }
    }

    protected void showKartSetupPopup() {
        // Each control below is first set from kart.setup() and then writes back on every change,
        // so there is no cancel: edits act on the live setup at once and outlive the dialog only
        // through the save button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View setupView = this.getLayoutInflater().inflate(R.layout.kart_setup_popup, null);
        builder.setView(setupView);

        // driving setup

        SeekBar driveMaxSpeed = (SeekBar) setupView.findViewById(R.id.driveMaxSpeed);
        // Progress is set before the listener is attached, so filling in the current value does
        // not call the setter again.
        driveMaxSpeed.setProgress(kart.setup().driveMaxSpeed());
        driveMaxSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including each step of a drag, goes straight into the
                // setup.
                kart.setup().driveMaxSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final EditText drivePwmPeriod = (EditText) setupView.findViewById(R.id.drivePwmPeriod);
        drivePwmPeriod.setText(String.valueOf(kart.setup().drivePwmPeriod()));
        drivePwmPeriod.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits; returning true consumes it, while any other action
                // returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // For example "250" sets a period of 250; empty or non-numeric text throws
                        // NumberFormatException and falls into the catch.
                        kart.setup().drivePwmPeriod(Integer.valueOf(drivePwmPeriod.getText().toString()));
                    } catch (NumberFormatException e) {
                        // A field that holds no number keeps the period, and shows it again.
                        drivePwmPeriod.setText(String.valueOf(kart.setup().drivePwmPeriod()));
                    }
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        final Switch inverseDriveMotorDirection = (Switch) setupView.findViewById(R.id.inverseDriveMotorDirection);
        // The switch mirrors whether the flag is in the hardware settings set; toggling it adds or
        // removes that one flag.
        inverseDriveMotorDirection.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseDriveMotorDirection));
        inverseDriveMotorDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the switch's own state, which equals isChecked inside this callback.
                if (inverseDriveMotorDirection.isChecked()) {
                    kart.setup().setHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
                } else {
                    kart.setup().clearHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
                }
            }
        });

        // steering setup

        SeekBar steeringCenterPosition = (SeekBar) setupView.findViewById(R.id.steeringMaxPosition);
        // The bar starts at half of steeringMaxPosition, e.g. 400 gives 200, and each move sets
        // the steering center position.
        steeringCenterPosition.setProgress(kart.setup().steeringMaxPosition() / 2);
        steeringCenterPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                kart.setup().steeringCenterPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final EditText steeringStepPeriod = (EditText) setupView.findViewById(R.id.steeringStepPeriod);
        steeringStepPeriod.setText(String.valueOf(kart.setup().steeringStepPeriod()));
        steeringStepPeriod.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Same commit rule as the PWM period: Done parses the text, and a bad
                        // number restores the stored step period.
                        kart.setup().steeringStepPeriod(Integer.valueOf(steeringStepPeriod.getText().toString()));
                    } catch (NumberFormatException e) {
                        // A field that holds no number keeps the period, and shows it again.
                        steeringStepPeriod.setText(String.valueOf(kart.setup().steeringStepPeriod()));
                    }
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        final Switch inverseSteeringDirection = (Switch) setupView.findViewById(R.id.inverseSteeringDirection);
        // Same add-or-remove pattern as the drive direction switch, here for the steering
        // direction flag.
        inverseSteeringDirection.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringDirection));
        inverseSteeringDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (inverseSteeringDirection.isChecked()) {
                    kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringDirection);
                } else {
                    kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringDirection);
                }
            }
        });

        final Switch inverseSteeringEndContactPosition = (Switch) setupView.findViewById(R.id.inverseSteeringEndContactPosition);
        // Same pattern again, for the steering end contact flag.
        inverseSteeringEndContactPosition.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringEndContactPosition));
        inverseSteeringEndContactPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (inverseSteeringEndContactPosition.isChecked()) {
                    kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
                } else {
                    kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
                }
            }
        });

        setupView.findViewById(R.id.resetSteering).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset onResume performs, available without leaving the screen.
                kart.resetSteering();
            }
        });

        setupView.findViewById(R.id.saveDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the current setup to the file onCreate loads for this entity.
                kart.setup().save(entity.getUuid() + ".kartsetup", AbstractKartControlActivity.this);
            }
        });

        // Nothing is read back when the dialog closes, since each value was already applied as it
        // changed.
        builder.create().show();
    }
}
