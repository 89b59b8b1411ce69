/*
 * Callback through which a Discovery hands over each kart it finds and reports its errors.
 */
package ch.sysatec.kart.comm.discovery;

public interface DiscoveryListener {
    void entityFoundIndication(Discovery discovery, DiscoveryEntity entity);

    void errorIndication(Discovery discovery, String errorMessage);
}
