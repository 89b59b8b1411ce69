package ch.sysatec.kart.comm.discovery;

import android.content.Context;

/**
 * Finds karts reachable over one kind of transport.
 */
public interface Discovery {
    boolean startDiscovery(DiscoveryListener listener, Context context);

    void stopDiscovery();
}
