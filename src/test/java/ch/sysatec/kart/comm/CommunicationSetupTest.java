/*
 * Tests CommunicationSetup's static discovery and connect paths. The test class is itself the
 * listener for discovery, setup and protocol events, and records every name and message it hears
 * in order. Discovery is stopped after each test, because the set of running discoveries is
 * static. The tests cover the dummy kart appearing next to Bluetooth devices, rollback when one
 * discovery cannot start, and each error that connect reports.
 */
package ch.sysatec.kart.comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.bluetooth.BleDiscoveryEntity;
import ch.sysatec.kart.comm.transport.tcp.TcpTransport;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommunicationSetupTest implements DiscoveryListener, CommunicationSetupListener, ProtocolListener {
    /**
     * Holds entity names, errors and setup results in the order they arrive, so a single list
     * comparison checks both content and order.
     */
    private final List<String> heard = new ArrayList<>();

    public void entityFoundIndication(Discovery d, DiscoveryEntity e) { heard.add(e.getFriendlyName()); }
    public void errorIndication(Discovery d, String m) { heard.add(m); }
    public void communicationSetupSucceeded(Protocol p) { heard.add("succeeded"); }
    public void communicationSetupFailed(String m) { heard.add(m); }
    public void registerValueIndication(Protocol p, KartStatusRegister r, int v) { }
    public void stateChangeIndication(Protocol p, ProtocolState s) { }
    public void errorIndication(Protocol p, String m) { }

    @After
    public void stopDiscovery() {
        // The discoveries are static, so one left running would make the next test's
        // startDiscovery fail.
        CommunicationSetup.stopDiscovery();
    }

    @Test
    public void discoversTheDummyKartBesideBluetoothKarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The Bluetooth scan and connect permissions are granted first.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        CommunicationSetup.enableDummyKart();
        assertTrue(CommunicationSetup.startDiscovery(this, app));
        // A second start while discovery runs returns false and reports the "running has stopped"
        // message to the listener.
        assertFalse(CommunicationSetup.startDiscovery(this, app));
        String[] names = {"Kart#2", "Phone", "kart", null};
        for (int i = 0; i < names.length; i++) {
            // Each device gets a distinct address by appending the loop index.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // The broadcasts reach their receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Of the four devices, only "Kart#2" is reported. "Phone", the lowercase "kart" and the
        // device with no name are not.
        assertEquals(List.of("Dummy Kart", "Can not start discovery until a running has stopped.", "Kart#2"), heard);
    }

    @Test
    public void aDiscoveryThatCannotStartStopsTheOnesStartedBeforeIt() throws Exception {
        // With no Bluetooth support the RfComm discovery fails to start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        List<Discovery> discoveries = ReflectionHelpers.getStaticField(CommunicationSetup.class, "discoveries");
        // Clears the static list, so only the discoveries started in this test are present.
        discoveries.clear();
        CommunicationSetup.enableTcpTransport();
        assertFalse(CommunicationSetup.startDiscovery(this, RuntimeEnvironment.getApplication()));
        assertEquals(List.of("Could not start discovery RfCommDiscovery !"), heard);
        // The TCP discovery that had started is stopped again: its port is free
        new DatagramSocket(1092).close();
    }

    private static DiscoveryEntity tcpEntity(List<Class<? extends Protocol>> protocols) {
        return new BleDiscoveryEntity() {
            @Override
            public Class<? extends Transport> getTransportImplementation() {
                return TcpTransport.class;
            }

            @Override
            public List<Class<? extends Protocol>> getSupportedProtocols() {
                return protocols;
            }
        };
    }

    @Test
    public void connectReportsSetupFailures() throws InterruptedException {
        // A null second argument yields "Missing protocol listener!", so that argument is the
        // protocol listener.
        CommunicationSetup.connect(tcpEntity(List.of(KartV1Protocol.class)), null, this);
        CommunicationSetup.connect(new BleDiscoveryEntity(), this, this);
        CommunicationSetup.connect(tcpEntity(List.of()), this, this);
        // TcpTransport takes only entities of TCP discovery: its connect throws.
        CommunicationSetup.connect(tcpEntity(List.of(KartV1Protocol.class)), this, this);
        // Waits up to 500 rounds of about 10 ms for all four messages, some of which arrive
        // through the main looper.
        for (int i = 0; i < 500 && heard.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Missing protocol listener!", "Entity does not define a transport!",
                "Entity does not support any protocol!", "Kart entity not suited for transport!"), heard);
    }
}
