/*
 * Bluetooth DiscoveryEntity whose accessors return fixed values: the same placeholder text for
 * name, description and id, and null for both the transport class and the protocol list.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.util.List;

public class BleDiscoveryEntity implements DiscoveryEntity {

    @Override
    public String getFriendlyName() {
        return "Not implemented";
    }

    @Override
    public String getDescription() {
        return "Not implemented";
    }

    @Override
    public String getUuid() {
        return "Not implemented";
    }

    @Override
    public Class<? extends Transport> getTransportImplementation() {
        return null;
    }

    @Override
    public List<Class<? extends Protocol>> getSupportedProtocols() {
        return null;
    }

    @Override
    public boolean equals(DiscoveryEntity other) {
        // Returns true for every argument, so this entity compares equal to any other entity.
        return true;
    }
}
