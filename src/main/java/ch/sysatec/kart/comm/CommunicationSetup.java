package ch.sysatec.kart.comm;

import android.content.Context;
import android.os.AsyncTask;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscovery;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;
import ch.sysatec.kart.comm.transport.tcp.TcpDiscovery;

import java.util.LinkedList;
import java.util.List;

/**
 * Utilities to handle transport discovery and setup.
 */
public final class CommunicationSetup {

    /**
     * Shared by all callers. Discoveries are only ever added, and every start and stop goes over
     * all of them.
     */
    private static final List<Discovery> discoveries;
    private static final Discovery bluetoothDiscovery = new RfCommDiscovery();
    private static boolean discoveryInProgress;

    static {
        discoveries = new LinkedList<Discovery>();
        discoveryInProgress = false;
    }

    /**
     * Start looking for transports to connect to.
     *
     * @param listener to be informed about discovered transports and discovery errors
     * @param context Android context, needed in discovery implementation (i.e: Discovery through bluetooth needs Android Activity Context)
     * @return true when discovery can happen, false otherwise
     */
    public static boolean startDiscovery(DiscoveryListener listener, Context context) {
        // Without a listener there is nowhere to report results or errors, so nothing is started.
        if (listener == null) {
            return false;
        }
        // Only one discovery run at a time. A second start is reported to the listener and refused
        // until stopDiscovery is called.
        if (discoveryInProgress) {
            listener.errorIndication(null, "Can not start discovery until a running has stopped.");
            return false;
        }
        // Bluetooth discovery is added on the first start, beside TCP or the dummy kart if they are
        // enabled.
        if (!discoveries.contains(bluetoothDiscovery)) {
            discoveries.add(bluetoothDiscovery);
        }
        // Stops at the first discovery that cannot start, and stops the ones started before it. The
        // error names its class and the run does not count as in progress.
        for (Discovery discovery : discoveries) {
            if (!discovery.startDiscovery(listener, context)) {
                String message = String.format("Could not start discovery %s !", discovery.getClass().getSimpleName());
                listener.errorIndication(discovery, message);
                for (Discovery started : discoveries.subList(0, discoveries.indexOf(discovery))) {
                    started.stopDiscovery();
                }
                discoveryInProgress = false;
                return false;
            }
        }
        discoveryInProgress = true;
        return true;
    }

    /** Stops a currently running discovery. */
    public static void stopDiscovery() {
        // Does nothing when no run is in progress.
        if (discoveryInProgress) {
            for (Discovery discovery : discoveries) {
                discovery.stopDiscovery();
            }
            discoveryInProgress = false;
        }
    }

    /** Adds transport over TCP/IP to the discoveries to be made. */
    public static void enableTcpTransport() {
        // Matched by type, so at most one TCP discovery is ever registered.
        for (Discovery discovery : discoveries) {
            if (discovery instanceof TcpDiscovery) {
                return;
            }
        }
        discoveries.add(new TcpDiscovery());
    }

    /** Adds the dummy kart to the discoveries to be made. */
    public static void enableDummyKart() {
        // Checked with equals on what getDiscovery returns, so repeated calls add it once.
        if (!discoveries.contains(DummyKart.getDiscovery())) {
            discoveries.add(DummyKart.getDiscovery());
        }
    }

    /**
     * Set up a communication chain from transport to protocol.
     * The transport instance is created and the communication connection is set up in the background.
     * If succeeded, an initialized and ready to use protocol will be delivered.
     * @param entity transport entity to connect to. This entity can be a result from a prior discovery.
     * @param listener main application data listener. Will be fed with data from the protocol while the communication chain is up.
     * @param communicationSetupListener to be informed when succeeded or failed during communication setup. Will receive an initialized protocol instance.
     *                                   This listener's callbacks will be called from UI thread.
     */
    public static void connect(DiscoveryEntity entity, ProtocolListener listener, CommunicationSetupListener communicationSetupListener) {
        // These checks run on the caller's thread, and only these failures are reported before
        // connect returns.
        if (communicationSetupListener == null) {
            // Its of no use to start setting up.
            return;
        }
        if (listener == null) {
            communicationSetupListener.communicationSetupFailed("Missing protocol listener!");
            return;
        }
        if (entity.getTransportImplementation() == null) {
            communicationSetupListener.communicationSetupFailed("Entity does not define a transport!");
            return;
        }
        if (entity.getSupportedProtocols().isEmpty()) {
            communicationSetupListener.communicationSetupFailed("Entity does not support any protocol!");
            return;
        }
        // Start a background worker that will instanciate and set up the transport, so the UI thread is not blocked while doing so.
        // If setup have been successful, we create an instance of the first protocol the entity lists as supported.
        new AsyncTask<Object, String, Object[]>() {

            // Set in doInBackground so the UI-thread callbacks below can reach it.
            CommunicationSetupListener asyncCommunicationSetupListener;

            @Override
            protected Object[] doInBackground(Object... params) {
                DiscoveryEntity entity = (DiscoveryEntity) params[0];
                ProtocolListener listener = (ProtocolListener) params[1];
                asyncCommunicationSetupListener = (CommunicationSetupListener) params[2];
                int protocolIndex = (Integer) params[3];
                Transport transport;
                try {
                    // The transport class needs an accessible no-argument constructor. Any failure
                    // is reported with the exception message.
                    transport = (Transport) entity.getTransportImplementation().newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(e.getMessage());
                    return null;
                }
                try {
                    transport.connect(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(e.getMessage());
                    return null;
                }
                Protocol protocol;
                try {
                    // Index 0 comes from execute, so the first protocol the entity lists is used.
                    // If this fails, the transport that is already connected is disconnected
                    // again.
                    protocol = (Protocol) entity.getSupportedProtocols().get(protocolIndex).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress("Unable to create a protocol instance!");
                    transport.disconnect();
                    return null;
                }
                return new Object[]{ protocol, transport, listener };
            }

            @Override
            protected void onProgressUpdate(String... msg) {
                // Failures go through progress updates so the listener hears them on the UI
                // thread. onPostExecute then gets null and does nothing.
                asyncCommunicationSetupListener.communicationSetupFailed(msg[0]);
            }

            @Override
            protected void onPostExecute(Object[] result) {
                if (result != null) {
                    Protocol protocol = (Protocol)result[0];
                    Transport transport = (Transport)result[1];
                    ProtocolListener listener = (ProtocolListener)result[2];
                    // Runs on the UI thread, so the success callback receives a protocol already
                    // wired to its transport and application listener.
                    transport.setListener(protocol);
                    protocol.initialize(transport, listener);
                    asyncCommunicationSetupListener.communicationSetupSucceeded(protocol);
                }
            }
        }.execute(entity, listener, communicationSetupListener, 0);
    }
}
