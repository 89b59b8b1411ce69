/*
 * A kart link is opened from either a connection string or a DiscoveryEntity, and incoming bytes
 * and state changes go to the TransportListener set on it.
 */
package ch.sysatec.kart.comm.transport;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.nio.ByteBuffer;

/**
 * A byte link to one kart.
 */
public interface Transport {
    void connect(String connectionString) throws Exception;

    void connect(DiscoveryEntity entity) throws Exception;

    boolean isConnected();

    void disconnect();

    void setListener(TransportListener listener);

    boolean write(ByteBuffer data);
}
