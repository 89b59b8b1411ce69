/*
 * Holds the demo's drive and steering settings and persists them in the activity's private shared
 * preferences. save writes all five fields under fixed keys, load reads them back, and any missing
 * key falls back to the same constant that defaults() uses. A fresh install therefore loads the
 * same values defaults() returns. Setters only store values, so any range checking must happen in
 * the callers.
 */
package ch.sysatec.kart.demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Container class for all settings related to the demo application.
 */
public class DemoSettings {
    /**
     * These key strings are the only link between what save writes and what load reads, so
     * renaming one silently drops the stored value and load returns the default instead.
     */
    private static final String MAXIMAL_DRIVE_SPEED_KEY = "maximalDriveSpeed";
    private static final String INVERSE_DRIVE_DIRECTION_KEY = "inverseDriveDirection";
    private static final String MAXIMAL_POSITION_KEY = "maximalSteeringPosition";
    private static final String INVERSE_STEERING_DIRECTION_KEY = "inverseSteeringDirection";
    private static final String INVERSE_STEERING_END_SWITCH_KEY = "inverseSteeringEndPos";

    /**
     * Shared by load and defaults(), so an empty preferences store yields a drive speed of 10, an
     * inverted drive direction and a steering position of 600.
     */
    private static final int MAXIMAL_DRIVE_SPEED_DEFAULT = 10;
    private static final boolean INVERSE_DRIVE_DIRECTION_DEFAULT = true;
    private static final int MAXIMAL_POSITION_DEFAULT = 600;
    private static final boolean INVERSE_STEERING_DIRECTION_DEFAULT = false;
    private static final boolean INVERSE_STEERING_END_SWITCH_DEFAULT = false;

    /**
     * No validation is done anywhere in this class, so a zero or negative speed or position is
     * stored and persisted as given.
     */
    private int maximalDriveSpeed;
    private boolean inverseDriveDirection;
    private int maximalSteeringPosition;
    private boolean inverseSteeringDirection;
    private boolean inverseSteeringEndContactPosition;

    public int getMaximalDriveSpeed() {
        return maximalDriveSpeed;
    }

    public void setMaximalDriveSpeed(int maximalDriveSpeed) {
        this.maximalDriveSpeed = maximalDriveSpeed;
    }

    public boolean isInverseDriveDirection() {
        return inverseDriveDirection;
    }

    public void setInverseDriveDirection(boolean inverseDriveDirection) {
        this.inverseDriveDirection = inverseDriveDirection;
    }

    public int getMaximalSteeringPosition() {
        return maximalSteeringPosition;
    }

    public void setMaximalSteeringPosition(int maximalSteeringPosition) {
        this.maximalSteeringPosition = maximalSteeringPosition;
    }

    public boolean isInverseSteeringDirection() {
        return inverseSteeringDirection;
    }

    public void setInverseSteeringDirection(boolean inverseSteeringDirection) {
        this.inverseSteeringDirection = inverseSteeringDirection;
    }

    public boolean isInverseSteeringEndContactPosition() {
        return inverseSteeringEndContactPosition;
    }

    public void setInverseSteeringEndContactPosition(boolean inverseSteeringEndContactPosition) {
        this.inverseSteeringEndContactPosition = inverseSteeringEndContactPosition;
    }


    /**
     * Save the application settings to the shared preferences so they persist across  application starts.
     * @param activity The Android activity that is used to get the preferences.
     */
    public void save(Activity activity) {
        // getPreferences scopes the file to the activity's class, so load only sees these values
        // when it is given an activity of the same class.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(MAXIMAL_DRIVE_SPEED_KEY, maximalDriveSpeed);
        editor.putBoolean(INVERSE_DRIVE_DIRECTION_KEY, inverseDriveDirection);
        editor.putInt(MAXIMAL_POSITION_KEY, maximalSteeringPosition);
        editor.putBoolean(INVERSE_STEERING_DIRECTION_KEY, inverseSteeringDirection);
        editor.putBoolean(INVERSE_STEERING_END_SWITCH_KEY, inverseSteeringEndContactPosition);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new values.
        editor.apply();
    }

    /**
     * Load the application settings from the shared preferences.
     * @param activity The Android activity that is used to load the preferences.
     * @return the loaded or default demo settings.
     */
    public static DemoSettings load(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Fields are assigned directly rather than through the setters, and each one is read
        // independently of the others.
        DemoSettings settings = new DemoSettings();

        // If the key was never saved, the default is returned, for example 10 on first start; if
        // the key holds a value of another type, getInt throws ClassCastException.
        settings.maximalDriveSpeed = prefs.getInt(MAXIMAL_DRIVE_SPEED_KEY, MAXIMAL_DRIVE_SPEED_DEFAULT);
        settings.inverseDriveDirection = prefs.getBoolean(INVERSE_DRIVE_DIRECTION_KEY, INVERSE_DRIVE_DIRECTION_DEFAULT);
        settings.maximalSteeringPosition = prefs.getInt(MAXIMAL_POSITION_KEY, MAXIMAL_POSITION_DEFAULT);
        settings.inverseSteeringDirection = prefs.getBoolean(INVERSE_STEERING_DIRECTION_KEY, INVERSE_STEERING_DIRECTION_DEFAULT);
        settings.inverseSteeringEndContactPosition = prefs.getBoolean(INVERSE_STEERING_END_SWITCH_KEY, INVERSE_STEERING_END_SWITCH_DEFAULT);

        return settings;
    }

    /**
     * Get the demo application default parameters.
     * @return the demo application default parameters.
     */
    public static DemoSettings defaults() {
        // Builds the values without touching preferences, so nothing is persisted until save is
        // called on the result.
        DemoSettings settings = new DemoSettings();
        settings.maximalDriveSpeed = MAXIMAL_DRIVE_SPEED_DEFAULT;
        settings.inverseDriveDirection = INVERSE_DRIVE_DIRECTION_DEFAULT;
        settings.maximalSteeringPosition = MAXIMAL_POSITION_DEFAULT;
        settings.inverseSteeringDirection = INVERSE_STEERING_DIRECTION_DEFAULT;
        settings.inverseSteeringEndContactPosition = INVERSE_STEERING_END_SWITCH_DEFAULT;
        return settings;
    }
}
