/*
 * Describes one server found by TcpDiscovery as an immutable name and address, and ties it to
 * TcpTransport as its transport with KartV1Protocol as its single protocol.
 */
package ch.sysatec.kart.comm.transport.tcp;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class TcpDiscoveryEntity implements DiscoveryEntity
{

    private final InetAddress host;
    private final String name;

    public TcpDiscoveryEntity(String name, InetAddress host)
    {
        this.name = name;
        this.host = host;
    }

    /**
     * Package-private; TcpTransport.connect reads the address from here.
     */
    InetAddress getHost()
    {
        return host;
    }

    String getName()
    {
        return name;
    }

    public String getFriendlyName()
    {
        return name;
    }

    public String getDescription()
    {
        return "TCP " + host.getHostAddress();
    }

    public String getUuid()
    {
        // The numeric address: InetAddress.toString() holds a slash, and the control screens name
        // their setup file after this uuid, where a slash is refused.
        return "TCP:" + host.getHostAddress();
    }

    public Class<? extends Transport> getTransportImplementation()
    {
        return TcpTransport.class;
    }

    @Override
    public List<Class<? extends Protocol>> getSupportedProtocols()
    {
        // A fresh list on each call, so a caller may change it without touching other callers.
        List<Class<? extends Protocol>> protocols = new ArrayList<Class<? extends Protocol>>(1);
        protocols.add(KartV1Protocol.class);
        return protocols;
    }

    @Override
    public boolean equals(DiscoveryEntity entity)
    {
        // Matches only another TcpDiscoveryEntity with equal name and address; a null argument
        // throws NullPointerException at getClass().
        return (getClass() == entity.getClass())
                && name.equals(((TcpDiscoveryEntity) entity).name)
                && host.equals(((TcpDiscoveryEntity) entity).host);
    }
}
