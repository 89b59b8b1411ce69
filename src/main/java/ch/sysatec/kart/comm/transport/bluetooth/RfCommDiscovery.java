/*
 * Finds nearby Bluetooth devices whose name looks like a kart and reports each to a
 * DiscoveryListener as an RfCommDiscoveryEntity. startDiscovery stores the listener and context
 * and registers one receiver for device-found and adapter-state broadcasts. It then scans at once,
 * or, when the adapter is off, turns it on and lets the later state-on broadcast start the scan.
 * stopDiscovery unregisters and cancels, so it relies on a prior startDiscovery that found an
 * adapter.
 */
package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

/**
 * Kart Discovery for {@link android.bluetooth.BluetoothSocket}s implementation
 */
public final class RfCommDiscovery implements Discovery {
    private BluetoothAdapter btAdapter;
    private Context context;
    private DiscoveryListener listener;
    /**
     * No record of reported devices is kept, so every ACTION_FOUND broadcast for a matching device
     * yields a new entity.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // Bluetooth device found event
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name must contain both "kart" and "#" ignoring case: "Kart #2" is reported,
                // while "Kart 2" or an unnamed device is not.
                if((device.getName() != null) &&
                   (device.getName().toLowerCase().contains("kart")) &&
                   (device.getName().toLowerCase().contains("#")))
                {
                    if(listener != null) {
                        listener.entityFoundIndication(RfCommDiscovery.this, new RfCommDiscoveryEntity(device));
                    }
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Bluetooth state change event (on/off)
                if(btAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    // Start discovery
                    btAdapter.startDiscovery();
                }
            }
        }
    };
    public RfCommDiscovery() {
        /* Nothing */
    }
    @Override
    public boolean startDiscovery(DiscoveryListener listener, Context context) {
        // False when an argument is null or no adapter exists; true once enabling is requested,
        // although the scan starts only after the adapter reports it is on.
        boolean ret = false;
        if(listener != null && context != null) {
            this.listener = listener;
            this.context = context;
            // Get default Bluetooth adapter
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                // Try to activate Bluetooth adapter if bluetooth is not yet started
                // Enable Bluetooth automatically, warn user before
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered before enable() so the state broadcast that follows it reaches the
                // receiver.
                context.registerReceiver(btReceiver, filter);
                if (!btAdapter.isEnabled()) {
                    btAdapter.enable();
                    ret = true;
                    Toast.makeText(this.context, R.string.start_bluetooth, Toast.LENGTH_SHORT).show();
                } else
                {
                    ret = btAdapter.startDiscovery();
                }
            }
        }
        return ret;
    }

    @Override
    public void stopDiscovery() {
        if(btReceiver != null) {
            context.unregisterReceiver(btReceiver);
            btAdapter.cancelDiscovery();
        }
    }
}
