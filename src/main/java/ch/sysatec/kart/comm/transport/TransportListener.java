/*
 * Receives a Transport's incoming bytes, state changes and errors; Protocol extends it so a
 * protocol can listen to its transport.
 */
package ch.sysatec.kart.comm.transport;

import java.nio.ByteBuffer;

public interface TransportListener {
    void dataIndication(Transport transport, ByteBuffer data);

    void stateChangeIndication(Transport transport, TransportState state);

    void errorIndication(Transport transport, String errorMessage);
}
