package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Kart transport for {@link android.bluetooth.BluetoothSocket}s implementation
 */
public final class RfCommTransport implements Transport {
    private BluetoothAdapter btAdapter;
    private BluetoothDevice btDevice;
    private BluetoothSocket btSocket;
    private InputStream btInput;
    private OutputStream btOutput;
    private TransportState state;
    /**
     * The loop ends once disconnect() sets btInput to null. This is a single Thread object, so
     * start() can succeed only once per transport instance.
     */
    private final Thread btReader = new Thread() {
        @Override
        public void run() {
            byte[] inputBuffer = new byte[128];
            InputStream input;
            // Read data from Bluetooth stream and forward it to the receiver
            // ... until input stream has been cleared
            while ((input = btInput) != null) {
                try {
                    int bytesRead = input.read(inputBuffer);
                    if (bytesRead < 0) { // End of stream, the remote side closed the connection
                        disconnect();
                        continue;
                    }
                    // Uses a fresh buffer per read so the listener may keep it after inputBuffer
                    // is reused. The flip leaves position 0 and limit bytesRead.
                    ByteBuffer buffer = ByteBuffer.allocate(bytesRead);
                    buffer.put(inputBuffer, 0, bytesRead);
                    buffer.flip();
                    // Read once: disconnect() on another thread may clear the field after the check.
                    TransportListener listener = RfCommTransport.this.listener;
                    if (listener != null)
                        listener.dataIndication(RfCommTransport.this, buffer);
                } catch (IOException e) {
                    // btInput is already null when disconnect() closed the socket and so unblocked
                    // read(). That exception is therefore not reported.
                    if(btInput != null) { // Do not notify if reader already terminated
                        // Report reader exception out of the transport layer
                        if(listener != null) {
                            listener.errorIndication(RfCommTransport.this, e.getMessage());
                        }
                        e.printStackTrace();
                    }
                    // Disconnect
                    disconnect();
                }
            }
        }
    };
    private TransportListener listener = null;
    @Override
    public void connect(String connectionString) throws Exception {
        // First get the Bluetooth adapter
        if(btAdapter == null) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Check if adapter is valid
        if (btAdapter != null && btAdapter.isEnabled()) {
            // Now get the device using the address argument
            btDevice = btAdapter.getRemoteDevice(connectionString);

            // Pair with the device, if needed
            if(btDevice.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                // Look up the BluetoothDevice class by reflection
                Class<?> clazz = Class.forName("android.bluetooth.BluetoothDevice");
                // Get the method createBond
                Method createBondMethod = clazz.getMethod("createBond");
                // Start pairing with the device
                Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
                // Get returning result
                if(!returnValue)
                {
                    throw new IOException("Unable to pair with device!");
                }
                // Wait for pairing
                boolean bonding = false;
                while(btDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                    // Polls every 250 ms until bonding completes, or until a rejected or cancelled
                    // pairing falls back from bonding; the check below then reports it.
                    if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        bonding = true;
                    } else if (bonding) {
                        break;
                    }
                    Thread.sleep(250);
                }
            }

            // ... and check that the device is paired
            if(btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                btDevice = null;
                throw new IOException("Unable to pair with device!");
            }

            // Get a Bluetooth RFCOMM socket to communicate with serial-bluetooth dongle
            // Universal RFCOMM UUID  for serial connections = 00001101-0000-1000-8000-00805F9B34FB
            btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // Try to connect; a socket that could not connect is released at once
            try {
                btSocket.connect();
            } catch (IOException e) {
                disconnect();
                throw e;
            }
            // Streams are stored only after the socket connected. The reader loop runs only while
            // btInput is non-null.
            btInput = btSocket.getInputStream();
            btOutput = btSocket.getOutputStream();
            // Start receiver thread
            btReader.start();
        } else {
            throw new IOException("Bluetooth adapter is deactivated, please enable it to find Bluetooth devices.");
        }
    }

    @Override
    public void connect(DiscoveryEntity entity) throws Exception {
        // The entity must be an RfCommDiscoveryEntity; any other type throws ClassCastException.
        connect(((RfCommDiscoveryEntity)entity).getDeviceAddress());
    }

    @Override
    public boolean isConnected() {
        return (btSocket != null && btSocket.isConnected());
    }

    @Override
    public synchronized void disconnect() {
        if(btSocket != null) {
            // Nulling the streams before close() makes the reader loop exit and skip its error
            // report.
            btInput = null; btOutput = null; // Stop listener thread
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            btSocket = null;
            btDevice = null;
            setState(TransportState.ConnectionLost);
            listener = null;

        }
    }

    @Override
    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean write(ByteBuffer data) {
        boolean ret = false;
        // Test connection state and Bluetooth device state
        if(btSocket != null && btOutput != null && btSocket.isConnected()) {
            try {
                // Expects the caller's buffer in write mode, with position at the end of the data,
                // because flip() turns that into the range sent.
                data.flip();
                byte[] dataArray = new byte[data.remaining()];
                data.get(dataArray);
                btOutput.write(dataArray);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any write failure closes the connection and returns false.
                disconnect(); // Disconnect on any errors
            }
        }
        return ret;
    }

    private void setState(TransportState newState)
    {
        // Notifies only on an actual change, so repeating the same state reports it once.
        if(newState != state)
        {
            state = newState;
            if(listener != null) {
                listener.stateChangeIndication(this, newState);
            }
        }
    }
}
