package ch.sysatec.kart.comm.discovery;

import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.io.Serializable;
import java.util.List;

/**
 * A kart found by a discovery. It travels to the control screens as an intent extra.
 */
public interface DiscoveryEntity extends Serializable {
    String getFriendlyName();

    String getDescription();

    String getUuid();

    Class<? extends Transport> getTransportImplementation();

    List<Class<? extends Protocol>> getSupportedProtocols();

    boolean equals(DiscoveryEntity other);
}
