/*
 * Bluetooth Transport that never opens a link: both connect overloads throw, isConnected and write
 * report false, and disconnect and setListener do nothing.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;

import java.nio.ByteBuffer;

public class BleTransport implements Transport {


    @Override
    public void connect(String connectionString) throws Exception {
        // The thrown RuntimeException is unchecked, so a caller catching Exception around either
        // connect overload receives it.
        throw new RuntimeException("Not implemented!");
    }

    @Override
    public void connect(DiscoveryEntity entity) throws Exception {
        throw new RuntimeException("Not implemented!");
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setListener(TransportListener listener) {

    }

    @Override
    public boolean write(ByteBuffer buffer) {
        return false;
    }
}
