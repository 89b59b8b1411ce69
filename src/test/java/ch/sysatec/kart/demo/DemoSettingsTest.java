/*
 * Checks that demo settings load their defaults when nothing is stored, and that saved values
 * survive into a fresh load.
 */
package ch.sysatec.kart.demo;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoSettingsTest {
    @Test
    public void loadsDefaultsThenWhatWasSaved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DemoSettings settings = DemoSettings.load(activity);
        DemoSettings defaults = DemoSettings.defaults();
        // With no stored settings, the maximal drive speed defaults to 10, and every checked field
        // matches DemoSettings.defaults().
        assertEquals(10, settings.getMaximalDriveSpeed());
        assertEquals(defaults.getMaximalDriveSpeed(), settings.getMaximalDriveSpeed());
        assertEquals(defaults.isInverseDriveDirection(), settings.isInverseDriveDirection());
        assertEquals(defaults.getMaximalSteeringPosition(), settings.getMaximalSteeringPosition());

        // Every field is changed, so the reload below proves that each one is stored and read
        // back.
        settings.setMaximalDriveSpeed(7);
        settings.setInverseDriveDirection(false);
        settings.setMaximalSteeringPosition(500);
        settings.setInverseSteeringDirection(true);
        settings.setInverseSteeringEndContactPosition(true);
        settings.save(activity);
        // Loads through a new activity instance, so the values must come from storage shared by
        // the application, not from the settings object.
        DemoSettings loaded = DemoSettings.load(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(7, loaded.getMaximalDriveSpeed());
        assertFalse(loaded.isInverseDriveDirection());
        assertEquals(500, loaded.getMaximalSteeringPosition());
        assertTrue(loaded.isInverseSteeringDirection());
        assertTrue(loaded.isInverseSteeringEndContactPosition());
    }
}
