/*
 * The device address serves as the description, forms the uuid and alone decides equality, while
 * the entity names RfCommTransport and KartV1Protocol as the way to reach the kart.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothDevice;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * A kart found over Bluetooth. Only the device's name and address are kept, so the entity stays
 * Serializable; RfCommTransport connects to the address.
 */
public final class RfCommDiscoveryEntity implements DiscoveryEntity {
    private final String name;
    private final String address;

    public RfCommDiscoveryEntity(BluetoothDevice device) {
        name = device.getName();
        address = device.getAddress();
    }

    /**
     * Package-private, so classes in the bluetooth package, such as RfCommTransport, can read the
     * address they connect to.
     */
    String getDeviceAddress() {
        return address;
    }

    @Override
    public String getFriendlyName() {
        return name;
    }

    @Override
    public String getDescription() {
        return address;
    }

    @Override
    public String getUuid() {
        // The prefix marks the transport kind in front of the address, so the uuid tells which
        // kind of link the id belongs to.
        return "RFCOMM:" + address;
    }

    @Override
    public Class<? extends Transport> getTransportImplementation() {
        return RfCommTransport.class;
    }

    @Override
    public List<Class<? extends Protocol>> getSupportedProtocols() {
        // Builds a new list on each call, so a caller that changes the list does not change what
        // later calls return.
        List<Class<? extends Protocol>> protocols = new ArrayList<>();
        protocols.add(KartV1Protocol.class);
        return protocols;
    }

    @Override
    public boolean equals(DiscoveryEntity entity) {
        // Only the address decides: the name is ignored, and any DiscoveryEntity of another class
        // is unequal.
        return (entity instanceof RfCommDiscoveryEntity)
                && address.equals(((RfCommDiscoveryEntity) entity).address);
    }
}
