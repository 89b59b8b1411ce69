/*
 * Holds the kart's drive, steering, hardware and update-interval settings. Every setter clamps its
 * value to a fixed range and then reports the change to an optional listener, and apply copies
 * another setup through those same setters. save stores the settings in a named SharedPreferences
 * file, and load restores them or returns null when nothing was stored under that name.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.content.SharedPreferences;

import ch.sysatec.utils.Limits;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KartSetup {
    /**
     * These static defaults set up new instances and are also the fallbacks load uses for keys
     * that are missing.
     */
    private static int DefaultDrivePwmPeriod = 64;
    private static int DefaultDriveMaxSpeed = 15;
    private static int DefaultSteeringMaxPosition = 600;
    private static int DefaultSteeringStepPeriod = 100;
    private static int DefaultSteeringEndSwitchAddress = 4;
    private static int DefaultUpdateInterval = 64;
    private int drivePwmPeriod = DefaultDrivePwmPeriod;
    private int driveMaxSpeed = DefaultDriveMaxSpeed;
    private int steeringMaxPosition = DefaultSteeringMaxPosition;
    private int steeringStepPeriod = DefaultSteeringStepPeriod;
    private int steeringEndSwitchAddress = DefaultSteeringEndSwitchAddress;
    /**
     * Final, so setters replace the contents of this set rather than the set itself.
     */
    private final EnumSet<KartHardwareSettings> hardwareSettings = EnumSet.noneOf(KartHardwareSettings.class);
    private int updateInterval = DefaultUpdateInterval;
    /**
     * Null when the public constructor is used; every setter checks for null before it notifies.
     */
    private final KartSetupListener listener;

    /**
     * Receives the Parameter that changed, once for each setter call, even when the value did not
     * change.
     */
    interface KartSetupListener {
        void parameterChanged(Parameter parameter);
    }

    enum Parameter {
        DrivePwmPeriod, DriveMaxSpeed, SteeringMaxPosition, SteeringStepPeriod, SteeringEndSwitchAddress, HardwareSettings, UpdateInterval
    }

    public int drivePwmPeriod() {
        return this.drivePwmPeriod;
    }

    public KartSetup drivePwmPeriod(int period) {
        // Clamped to 1..65535, which keeps the period nonzero and within 16 bits.
        this.drivePwmPeriod = Limits.limit(period, 1, 65535).intValue();
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.DrivePwmPeriod);
        }
        return this;
    }

    public int driveMaxSpeed() {
        return this.driveMaxSpeed;
    }

    public KartSetup driveMaxSpeed(int speed) {
        // Clamped to 0..Kart.MAXIMAL_SPEED.
        this.driveMaxSpeed = Limits.limit(speed, 0, Kart.MAXIMAL_SPEED).intValue();
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.DriveMaxSpeed);
        }
        return this;
    }

    public int steeringMaxPosition() {
        return this.steeringMaxPosition;
    }

    int steeringCenterPosition() {
        // Integer division, so a maximum of 601 gives a center of 300.
        return this.steeringMaxPosition / 2;
    }

    public KartSetup steeringMaxPosition(int position) {
        this.steeringMaxPosition = Limits.limit(position, 0, 65535).intValue();
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.SteeringMaxPosition);
        }
        return this;
    }

    public KartSetup steeringCenterPosition(int position) {
        // Doubles the value and goes through the normal setter. Example: 300 gives 600, so an odd
        // maximum cannot be set this way, and the listener reports SteeringMaxPosition.
        return steeringMaxPosition(position * 2);
    }

    public int steeringStepPeriod() {
        return this.steeringStepPeriod;
    }

    public KartSetup steeringStepPeriod(int period) {
        this.steeringStepPeriod = Limits.limit(period, 1, 65535).intValue();
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.SteeringStepPeriod);
        }
        return this;
    }

    public int steeringEndSwitchAddress() {
        return this.steeringEndSwitchAddress;
    }

    public KartSetup steeringEndSwitchAddress(int address) {
        // Clamped to 0..31, the range of a 5-bit address.
        this.steeringEndSwitchAddress = Limits.limit(address, 0, 31).intValue();
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.SteeringEndSwitchAddress);
        }
        return this;
    }

    public EnumSet<KartHardwareSettings> hardwareSettings() {
        // Returns the live set, so changes made through it skip the listener.
        return this.hardwareSettings;
    }

    public KartSetup hardwareSettings(EnumSet<KartHardwareSettings> hardwareSettings) {
        // Replaces the contents instead of merging, and notifies the listener once for the whole
        // change.
        this.hardwareSettings.clear();
        this.hardwareSettings.addAll(hardwareSettings);
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.HardwareSettings);
        }
        return this;
    }

    public KartSetup setHwSetting(KartHardwareSettings setting) {
        this.hardwareSettings.add(setting);
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.HardwareSettings);
        }
        return this;
    }

    public KartSetup clearHwSetting(KartHardwareSettings setting) {
        this.hardwareSettings.remove(setting);
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.HardwareSettings);
        }
        return this;
    }

    public float updateInterval() {
        // The value is stored in milliseconds and returned in seconds; for example 64 gives 0.064.
        return ((float) this.updateInterval) / 1000.0f;
    }

    public int updateIntervalMs() {
        return this.updateInterval;
    }

    public KartSetup updateInterval(float interval) {
        // Clamped to 0.001..65 seconds, then stored as whole milliseconds; for example 0.5 becomes
        // 500.
        this.updateInterval = (int) (Limits.limit(interval, 0.001f, 65.0f).floatValue() * 1000.0f);
        if (this.listener != null) {
            this.listener.parameterChanged(Parameter.UpdateInterval);
        }
        return this;
    }

    public KartSetup apply(KartSetup setup) {
        // Every value goes through its setter, so it is clamped again and the listener hears about
        // all seven parameters in turn.
        drivePwmPeriod(setup.drivePwmPeriod);
        driveMaxSpeed(setup.driveMaxSpeed);
        steeringMaxPosition(setup.steeringMaxPosition);
        steeringStepPeriod(setup.steeringStepPeriod);
        steeringEndSwitchAddress(setup.steeringEndSwitchAddress);
        hardwareSettings(setup.hardwareSettings);
        updateInterval(setup.updateInterval());
        return this;
    }

    public KartSetup() {
        this.listener = null;
    }

    /**
     * Uses a SharedPreferences file named after the setup and stores hardware settings as a set of
     * enum names.
     */
    public void save(String setupName, Activity activity) {
        SharedPreferences.Editor edit = activity.getSharedPreferences(setupName, Activity.MODE_PRIVATE).edit();
        edit.putInt("DrivePwmPeriod", this.drivePwmPeriod);
        edit.putInt("DriveMaxSpeed", this.driveMaxSpeed);
        edit.putInt("SteeringMaxPosition", this.steeringMaxPosition);
        edit.putInt("SteeringStepPeriod", this.steeringStepPeriod);
        edit.putInt("SteeringEndSwitchAddress", this.steeringEndSwitchAddress);
        Set<String> hardwareSettingNames = new HashSet<String>();
        Iterator<KartHardwareSettings> it = this.hardwareSettings.iterator();
        while (it.hasNext()) {
            hardwareSettingNames.add(it.next().toString());
        }
        edit.putStringSet("HardwareSettings", hardwareSettingNames);
        edit.putInt("UpdateInterval", this.updateInterval);
        // apply writes in the background, so this method returns before the data reaches storage.
        edit.apply();
    }

    public static KartSetup load(String setupName, Activity activity) {
        KartSetup kartSetup;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(setupName, Activity.MODE_PRIVATE);
        // The DrivePwmPeriod key decides whether a setup is treated as saved; without it the
        // result is null, not a default setup.
        if (sharedPreferences.contains("DrivePwmPeriod")) {
            KartSetup loadedSetup = new KartSetup();
            loadedSetup.drivePwmPeriod(sharedPreferences.getInt("DrivePwmPeriod", DefaultDrivePwmPeriod));
            loadedSetup.driveMaxSpeed(sharedPreferences.getInt("DriveMaxSpeed", DefaultDriveMaxSpeed));
            loadedSetup.steeringMaxPosition(sharedPreferences.getInt("SteeringMaxPosition", DefaultSteeringMaxPosition));
            loadedSetup.steeringStepPeriod(sharedPreferences.getInt("SteeringStepPeriod", DefaultSteeringStepPeriod));
            loadedSetup.steeringEndSwitchAddress(sharedPreferences.getInt("SteeringEndSwitchAddress", DefaultSteeringEndSwitchAddress));
            Set<String> hardwareSettingNames = sharedPreferences.getStringSet("HardwareSettings", null);
            if (hardwareSettingNames != null) {
                for (String hardwareSettingString : hardwareSettingNames) {
                    try {
                        // A stored name that no longer matches any enum constant is skipped, and
                        // loading goes on.
                        loadedSetup.setHwSetting(KartHardwareSettings.valueOf(hardwareSettingString));
                    } catch (NullPointerException | IllegalArgumentException e) {
                    }
                }
            }
            // Assigned directly in milliseconds, skipping the seconds conversion and clamping of
            // updateInterval(float).
            loadedSetup.updateInterval = sharedPreferences.getInt("UpdateInterval", DefaultUpdateInterval);
            kartSetup = loadedSetup;
        } else {
            kartSetup = null;
        }
        return kartSetup;
    }

    /**
     * Package-private, so only code in this package can attach a listener.
     */
    KartSetup(KartSetupListener listener) {
        this.listener = listener;
    }
}
