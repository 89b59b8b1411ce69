/*
 * Launches the scan screen as the launcher would and taps its first list entry. That tap must
 * start the demo screen directly, handing over the dummy entity with uuid "DUMMY" under the
 * KART_COMMUNICATION_ENTITY extra.
 */
package ch.sysatec.kart.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DemoEntityScanActivityTest {

    @Test
    public void tapOpensTheDemoScreenDirectly() {
        ActivityController<DemoEntityScanActivity> controller = Robolectric.buildActivity(DemoEntityScanActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        DemoEntityScanActivity activity = controller.get();
        try {
            // Idles the main looper so the list is filled before the tap.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            activity.listView.performItemClick(null, 0, 0);
            // Robolectric records started activities instead of launching them, so the test
            // inspects the intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DemoActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("DUMMY", ((ch.sysatec.kart.comm.discovery.DiscoveryEntity) started.getSerializableExtra("KART_COMMUNICATION_ENTITY")).getUuid());
        } finally {
            // Runs the full teardown even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
