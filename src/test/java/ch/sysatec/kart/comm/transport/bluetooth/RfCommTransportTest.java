/*
 * Runs a Bluetooth RFCOMM kart end to end inside Robolectric's simulated Android: discovery
 * reports a bonded device, then the kart connects, drives, reads steering and loses the link. The
 * test class is both the discovery listener and the kart listener, so callbacks land in fields
 * that the test then polls. Robolectric's shadow socket stands in for the kart's end of the link.
 * The test reads what the app wrote from the socket's output sink and pushes reply bytes through
 * its input feeder. Closing that feeder ends the link.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartListener;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

import java.util.HexFormat;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class RfCommTransportTest implements DiscoveryListener, KartListener {
    private final Kart kart = new Kart();
    private DiscoveryEntity found;
    /**
     * Stays null until the first connection callback, so a wait can tell "no answer yet" apart
     * from "disconnected".
     */
    private Boolean connected;
    private int position;

    /**
     * Each callback only stores its latest value. Callbacks the test does not check are left
     * empty.
     */
    public void entityFoundIndication(Discovery d, DiscoveryEntity e) { found = e; }
    public void errorIndication(Discovery d, String m) { }
    public void steeringPositionChanged(Kart k, int p, float n) { position = p; }
    public void steeringPositionReachedChanged(Kart k, boolean r) { }
    public void batteryVoltageChanged(Kart k, float l) { }
    public void sequenceCompleted(Kart k) { }
    public void connectionStatusChanged(Kart k, boolean c) { connected = c; }
    public void message(Kart k, String m) { }

    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 s. Each round idles the main looper so
     * callbacks posted to the main thread get run. On timeout it returns quietly, and the
     * assertion after it reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Disconnects after every test, including failed ones, so no transport thread is left running
     * into the next test.
     */
    @After
    public void disconnect() {
        kart.disconnect();
    }

    @Test
    public void bluetoothKartIsFoundDrivenAndLost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before discovery starts, because the assertion below expects startDiscovery to
        // succeed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Kart#BT");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands out one socket for every device: the kart's end of the link.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));

        RfCommDiscovery discovery = new RfCommDiscovery();
        assertTrue(discovery.startDiscovery(this, app));
        // Simulates the system's device-found broadcast. The looper must be idled before the
        // receiver runs and sets the found field.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        discovery.stopDiscovery();
        assertEquals("Kart#BT", found.getFriendlyName());

        kart.addKartListener(this);
        // Connecting completes asynchronously, so the test waits for the first status callback
        // before checking it.
        kart.connect(found);
        waitFor(() -> connected != null);
        assertTrue(connected);
        kart.setDriveSpeed(5);
        // Idles the main looper so the speed command reaches the socket, then drains every byte
        // now waiting in the sink. Only the tail of the hex dump is compared, so anything written
        // earlier on the link does not matter.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] sent = new byte[socket.getOutputStreamSink().available()];
        socket.getOutputStreamSink().read(sent);
        assertTrue(HexFormat.of().formatHex(sent).endsWith("55010005aa"));

        // Feeds a reply frame as if the kart had sent it. The receiving side must parse it into a
        // steering position of 420.
        socket.getInputStreamFeeder().write(new byte[]{0x55, 3, 0x01, (byte) 0xA4, (byte) 0xAA});
        waitFor(() -> position == 420);
        assertEquals(420, position);

        // Closing the kart's input stream ends the link, and the transport must report it as
        // disconnected.
        socket.getInputStreamFeeder().close();
        waitFor(() -> !connected);
        assertFalse(connected);
    }
}
