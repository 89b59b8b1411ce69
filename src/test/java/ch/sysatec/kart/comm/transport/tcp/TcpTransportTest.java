/*
 * Runs a TCP kart end to end against a stub kart that runs in a separate JVM process. Global
 * discovery through CommunicationSetup finds the stub under its name. The test then connects,
 * drives and steers it, and reads steering and battery values back. Killing the process must be
 * reported as a lost connection. Callbacks from discovery and from the kart are stored in fields,
 * and the test polls those fields with waitFor.
 */
package ch.sysatec.kart.comm.transport.tcp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartListener;
import ch.sysatec.kart.KartSetup;
import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpTransportTest implements DiscoveryListener, KartListener {
    private final Kart kart = new Kart();
    private Process stub;
    private DiscoveryEntity found;
    /**
     * Holds the latest discovery error. It serves as the failure message when starting discovery
     * fails.
     */
    private String error;
    private Boolean connected;
    private int position;
    private float level;

    /**
     * Entities with any other name are ignored, so other karts on the network cannot be picked up.
     */
    public void entityFoundIndication(Discovery d, DiscoveryEntity e) { if ("Kart#Test".equals(e.getFriendlyName())) found = e; }
    public void errorIndication(Discovery d, String m) { error = m; }
    public void steeringPositionChanged(Kart k, int p, float n) { position = p; }
    public void steeringPositionReachedChanged(Kart k, boolean r) { }
    public void batteryVoltageChanged(Kart k, float l) { level = l; }
    public void sequenceCompleted(Kart k) { }
    public void connectionStatusChanged(Kart k, boolean c) { connected = c; }
    public void message(Kart k, String m) { }

    /**
     * Same polling as the Bluetooth test, but with 3000 rounds of 10 ms, about 30 s, to allow for
     * the stub process to start and for network discovery.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Stops discovery, disconnects, then kills the stub and waits for it to exit, so no process
     * outlives the test even when an assertion fails.
     */
    @After
    public void stop() throws InterruptedException {
        CommunicationSetup.stopDiscovery();
        kart.disconnect();
        if (stub != null) {
            stub.destroyForcibly().waitFor();
        }
    }

    @Test
    public void tcpKartIsFoundDrivenAndLost() throws Exception {
        // Launches the stub source file directly with the running JDK's java binary. The stub gets
        // the name the listener filters on. Its combined output goes to a log file for diagnosis.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TcpKart.java", "Kart#Test", "--seconds", "30")
                .redirectErrorStream(true).redirectOutput(new File("target/TcpKart.log")).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        CommunicationSetup.enableTcpTransport();
        assertTrue(error, CommunicationSetup.startDiscovery(this, app));
        // The waitFor result is not checked. The assertNotNull below is what fails the test.
        waitFor(() -> found != null);
        assertNotNull(found);
        CommunicationSetup.stopDiscovery();
        // A control screen loads the kart's setup by its uuid.
        assertNull(KartSetup.load(found.getUuid() + ".kartsetup", Robolectric.buildActivity(Activity.class).get()));

        kart.addKartListener(this);
        kart.connect(found);
        waitFor(() -> connected != null);
        assertTrue(connected);
        kart.setDriveSpeed(-10);
        kart.setSteeringPosition(330);
        // Both values come from the stub asynchronously, so the wait covers both. The expected
        // level works out as (25000 - 500 - 22000) / 4000 = 2500 / 4000 = 0.625.
        waitFor(() -> position == 330 && level == 0.625f);
        assertEquals(330, position);
        assertEquals((25000 - 50 * 10 - 22000) / 4000f, level, 0);

        // Killing the stub process closes the connection from the far side.
        stub.destroy();
        waitFor(() -> !connected);
        assertFalse(connected);
    }
}
