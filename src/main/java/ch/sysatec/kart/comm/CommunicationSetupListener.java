package ch.sysatec.kart.comm;

import ch.sysatec.kart.comm.protocol.Protocol;

/**
 * Told on the UI thread whether CommunicationSetup.connect set up a protocol.
 */
public interface CommunicationSetupListener {
    void communicationSetupSucceeded(Protocol protocol);

    void communicationSetupFailed(String message);
}
