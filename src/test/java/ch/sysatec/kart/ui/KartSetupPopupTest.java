/*
 * Checks that the kart setup popup on the racer screen writes each control's change into the
 * kart's setup and control registers as soon as it is made, and that a saved default reaches the
 * next control screen. The test opens the racer screen through KartScreens and works the popup's
 * seek bars, text fields and buttons. It then pauses that screen and starts the telecommand screen
 * on a fresh dummy kart, so the values it reads back can only come from the saved default.
 */
package ch.sysatec.kart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartHardwareSettings;
import ch.sysatec.kart.KartSetup;
import ch.sysatec.kart.R;
import ch.sysatec.kart.racer.RacerActivity;
import ch.sysatec.kart.telecommand.TelecommandActivity;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KartSetupPopupTest {
    @Test
    public void controlsChangeSetupAtOnceResetSteeringSavedDefaultLoadsOnNextScreen() throws Exception {
        ActivityController<RacerActivity> controller = KartScreens.start(RacerActivity.class);
        AbstractKartControlActivity screen = controller.get();
        KartSetup setup = screen.kart.setup();
        screen.showKartSetupPopup();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The steering seek bar shows half the maximum position, so setting it to 400 below is
        // expected to give a maximum of 800.
        assertEquals(setup.steeringMaxPosition() / 2, ((SeekBar) popup.findViewById(R.id.steeringMaxPosition)).getProgress());

        ((SeekBar) popup.findViewById(R.id.driveMaxSpeed)).setProgress(10);
        ((SeekBar) popup.findViewById(R.id.steeringMaxPosition)).setProgress(400);
        EditText pwm = popup.findViewById(R.id.drivePwmPeriod), step = popup.findViewById(R.id.steeringStepPeriod);
        pwm.setText("200");
        // The period fields take their text on the done action, not on each keystroke.
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        step.setText("50");
        step.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A cleared field keeps the period and shows it again
        pwm.setText("");
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        step.setText("");
        step.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("200", pwm.getText().toString());
        assertEquals("50", step.getText().toString());
        // Each click toggles one hardware flag.
        popup.findViewById(R.id.inverseDriveMotorDirection).performClick();
        popup.findViewById(R.id.inverseSteeringEndContactPosition).performClick();
        assertEquals(10, setup.driveMaxSpeed());
        assertEquals(800, setup.steeringMaxPosition());
        assertEquals(200, screen.kart.getControlRegister(KartControlRegister.DrivePwmPeriod));
        assertEquals(50, screen.kart.getControlRegister(KartControlRegister.SteeringStepPeriod));
        // A second click turns the steering end contact flag off again, which is why it is missing
        // from the expected flags.
        popup.findViewById(R.id.inverseSteeringEndContactPosition).performClick();
        // RestartSlaves is cleared first, so its presence afterwards shows that resetting the
        // steering set it.
        setup.clearHwSetting(KartHardwareSettings.RestartSlaves);
        popup.findViewById(R.id.resetSteering).performClick();
        EnumSet<KartHardwareSettings> flags = EnumSet.of(KartHardwareSettings.InverseDriveMotorDirection, KartHardwareSettings.RestartSlaves);
        assertEquals(flags, setup.hardwareSettings());
        // The kart's control register carries the same flags packed into one int.
        assertEquals(KartHardwareSettings.toInt(flags), screen.kart.getControlRegister(KartControlRegister.HardwareSettings));

        popup.findViewById(R.id.saveDefault).performClick();
        controller.pause();
        // KartScreens.start drops the old dummy kart, so the kart on the next screen starts
        // without the values set above.
        ActivityController<TelecommandActivity> next = KartScreens.start(TelecommandActivity.class);
        KartSetup loaded = next.get().kart.setup();
        assertEquals(10, loaded.driveMaxSpeed());
        assertEquals(800, loaded.steeringMaxPosition());
        assertEquals(200, loaded.drivePwmPeriod());
        assertEquals(50, loaded.steeringStepPeriod());
        // Only contains is checked here, because the loaded flags are not required to match the
        // full set above.
        assertTrue(loaded.hardwareSettings().contains(KartHardwareSettings.InverseDriveMotorDirection));
        next.pause();
    }
}
