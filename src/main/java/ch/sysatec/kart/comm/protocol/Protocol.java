package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;

/**
 * Turns register writes into transport data and transport data into register values.
 */
public interface Protocol extends TransportListener {
    void initialize(Transport transport, ProtocolListener listener);

    void dispose();

    boolean isReady();

    void setRegisterValue(KartControlRegister register, int value);
}
