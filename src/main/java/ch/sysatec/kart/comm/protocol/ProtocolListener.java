/*
 * Receives from a Protocol each status register value it decodes, its Online or Offline changes
 * and its error messages.
 */
package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartStatusRegister;

public interface ProtocolListener {
    void registerValueIndication(Protocol protocol, KartStatusRegister register, int value);

    void stateChangeIndication(Protocol protocol, ProtocolState state);

    void errorIndication(Protocol protocol, String errorMessage);
}
