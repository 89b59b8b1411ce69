/*
 * Bluetooth Discovery that finds nothing: startDiscovery returns false without storing or calling
 * the listener or context, and stopDiscovery has no effect.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import android.content.Context;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

public class BleDiscovery implements Discovery {

    private Context mContext;
    private DiscoveryListener mListener;


    @Override
    public boolean startDiscovery(DiscoveryListener listener, Context context) {
        return false;
    }

    @Override
    public void stopDiscovery() {

    }
}
