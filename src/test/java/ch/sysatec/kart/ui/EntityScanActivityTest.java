/*
 * Starts a TCP kart stub as a separate Java process, opens the scan screen and injects a Bluetooth
 * device through a broadcast. It then waits until the dummy, Bluetooth and TCP karts are all
 * listed. It checks the menu while a scan runs, and that picking a control screen from the context
 * menu starts it with the tapped or long-pressed kart as an extra. A second scan must be refused
 * with a toast, and pausing must stop the scan and empty the list. The finally block tears down
 * the screen and the stub process whatever assertion fails.
 */
package ch.sysatec.kart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntityScanActivityTest {

    /**
     * Friendly names in adapter order, so an index in this list is a list position.
     */
    private static List<String> names(EntityScanActivity activity) {
        List<String> names = new ArrayList<>();
        for (DiscoveryEntity entity : activity.adapter.getEntities()) {
            names.add(entity.getFriendlyName());
        }
        return names;
    }

    /**
     * Alternates 100 ms of real sleep with 100 ms of looper time, so work on other threads and
     * posted callbacks both move on. Each started 100 ms runs a full round: 250 runs three rounds
     * and 100 runs one.
     */
    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void listsDummyTcpAndBluetoothKartsAndOpensTheChosenScreen() throws Exception {
        // Launches the stub as a single-file Java program on the current JVM, named Kart#Tcp and
        // told to run 30 seconds. Its output and errors go to target/tcpkart-scan.log.
        Process tcpKart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/TcpKart.java", "Kart#Tcp", "--seconds", "30").redirectErrorStream(true)
                .redirectOutput(new File("target/tcpkart-scan.log")).start();
        // Started as the launcher would start it, with ACTION_MAIN and CATEGORY_LAUNCHER.
        ActivityController<EntityScanActivity> controller = Robolectric.buildActivity(EntityScanActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        EntityScanActivity activity = controller.get();
        try {
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            // Right after setup a scan is running, so Stop is shown and Scan is hidden.
            assertTrue(menu.findItem(R.id.menu_stop).isVisible());
            assertFalse(menu.findItem(R.id.menu_scan).isVisible());

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            shadowOf(device).setName("Kart#Blue");
            // The ACTION_FOUND broadcast hands the device named Kart#Blue to the screen.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Polls up to 80 rounds of 100 ms until at least three names are listed.
            for (int i = 0; i < 80 && names(activity).size() < 3; i++) {
                runFor(100);
            }
            assertTrue(names(activity).toString(), names(activity).containsAll(List.of("Dummy Kart", "Kart#Blue", "Kart#Tcp")));

            // Every control screen answers the chooser; picking one opens it with the tapped kart.
            int dummy = names(activity).indexOf("Dummy Kart");
            int racer = -1;
            // Finds the racer screen's position among the resolved chooser entries.
            for (int i = 0; i < activity.resolvedActivities.size(); i++) {
                if (activity.resolvedActivities.get(i).activityInfo.name.equals("ch.sysatec.kart.racer.RacerActivity")) {
                    racer = i;
                }
            }
            // Eleven activities must answer the chooser.
            assertEquals(11, activity.resolvedActivities.size());
            // Taps the dummy kart's row, then picks the menu item whose id is the racer's chooser
            // index.
            activity.listView.performItemClick(null, dummy, dummy);
            activity.onContextItemSelected(new RoboMenuItem(racer));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("ch.sysatec.kart.racer.RacerActivity", started.getComponent().getClassName());
            // The started intent carries the tapped entity under EXTRAS_ENTITY.
            assertEquals("Dummy Kart", ((DiscoveryEntity) started.getSerializableExtra(AbstractKartControlActivity.EXTRAS_ENTITY)).getFriendlyName());
            // A long press opens the chooser for the pressed kart, with no tap before it.
            int blue = names(activity).indexOf("Kart#Blue");
            // getChildAt(blue) takes the child index to equal the position, which holds while the
            // list is unscrolled.
            assertTrue(activity.listView.getChildAt(blue).performLongClick());
            activity.onContextItemSelected(new RoboMenuItem(racer));
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals("Kart#Blue", ((DiscoveryEntity) started.getSerializableExtra(AbstractKartControlActivity.EXTRAS_ENTITY)).getFriendlyName());

            // A second scan while one runs is refused, and the error is shown.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
            assertEquals("Can not start discovery until a running has stopped.", ShadowToast.getTextOfLatestToast());

            // Pausing stops the scan and empties the list.
            controller.pause();
            assertTrue(activity.adapter.getEntities().isEmpty());
            // The menu is rebuilt on a new RoboMenu so the Scan and Stop visibility is read again
            // after the pause.
            menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        } finally {
            // Runs even after a failed assertion. waitFor blocks until the stub process has
            // exited.
            controller.pause().stop().destroy();
            tcpKart.destroy();
            tcpKart.waitFor();
        }
    }
}
