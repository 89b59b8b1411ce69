/*
 * Carries raw bytes over a TCP connection to port 1092. connect opens the socket, keeps its
 * streams and starts the reader thread, which copies each read into a fresh ByteBuffer for the
 * listener's dataIndication. disconnect can be reached from the caller, from end of stream, from a
 * read error or from a failed write. It nulls the streams first, so the reader treats the
 * exception caused by closing as a shutdown. It then closes the socket, reports ConnectionLost and
 * drops the listener. The reader is one Thread created with the object, so each instance can
 * connect only once; a second connect throws IllegalThreadStateException from start().
 */
package ch.sysatec.kart.comm.transport.tcp;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class TcpTransport implements Transport
{
    private InputStream tcpInput;
    private OutputStream tcpOutput;
    private Socket tcpSocket;

    /**
     * Ends on its own once tcpInput is null, either after disconnect or when connect never set it.
     */
    private final Thread tcpReader = new Thread()
    {
        @Override
        public void run()
        {
            byte[] buffer = new byte[128];

            while (true)
            {
                // Read once per pass, so a disconnect on another thread makes the next pass
                // return.
                InputStream input = tcpInput;

                try
                {
                    if (input == null)
                    {
                        return;
                    }
                    else
                    {
                        // Blocks until at least one byte arrives or the stream ends; end of stream
                        // gives -1, handled below.
                        int size = input.read(buffer);
                        if (size > 0)
                        {
                            // A new buffer sized to exactly the bytes read, because the 128-byte
                            // array is overwritten on the next read; the flip leaves position 0
                            // and limit size for the listener.
                            ByteBuffer bb = ByteBuffer.allocate(size);
                            bb.put(buffer, 0, size);
                            ((Buffer) bb).flip();

                            if (listener != null)
                            {
                                listener.dataIndication(TcpTransport.this, bb);
                            }
                        } else
                        { // Socket EOF, connection is suddenly closed by server
                            // After disconnect tcpInput is null, so returning here just ends the
                            // thread at once.
                            disconnect();
                            return;
                        }
                    }
                }
                catch (IOException e)
                {
                    // A null tcpInput means disconnect already ran and closed the socket, so the
                    // exception is expected and is not reported; either way the next pass returns.
                    if (tcpInput != null)
                    {
                        if (listener != null)
                        {
                            listener.errorIndication(TcpTransport.this, e.getMessage());
                        }
                        e.printStackTrace();
                    }
                    disconnect();
                }
            }
        }
    };

    private TransportListener listener = null;
    private TransportState state;

    public TcpTransport()
    {
        state = TransportState.Idle;
    }

    /**
     * The string is a host name or address; the call blocks until the connection succeeds or
     * throws.
     */
    public void connect(String connectionString) throws Exception
    {
        tcpSocket = new Socket();
        tcpSocket.connect(new InetSocketAddress(connectionString, 1092));
        tcpInput = tcpSocket.getInputStream();
        tcpOutput = tcpSocket.getOutputStream();
        tcpReader.start();
    }

    public void connect(DiscoveryEntity entity) throws Exception
    {
        // Both the entity's declared transport and its concrete class must match, otherwise
        // InvalidClassException is thrown before any socket is opened.
        if (entity.getTransportImplementation() != this.getClass()
                || entity.getClass() != TcpDiscoveryEntity.class)
        {
            throw new InvalidClassException("Kart entity not suited for transport!");
        }
        connect(((TcpDiscoveryEntity) entity).getHost().getHostAddress());
    }

    public boolean isConnected()
    {
        // False once disconnect has cleared the socket.
        return tcpSocket != null && tcpSocket.isConnected();
    }

    /**
     * Synchronized because the reader thread and the caller may both call it; the second caller
     * finds tcpSocket null and does nothing.
     */
    public synchronized void disconnect()
    {
        if (tcpSocket != null)
        {
            tcpInput = null;
            tcpOutput = null;

            try
            {
                tcpSocket.close();
            }
            catch (IOException e)
            {
                if (listener != null)
                {
                    listener.errorIndication(TcpTransport.this, e.getMessage());
                }
                e.printStackTrace();
            }

            tcpSocket = null;
            // Runs before the listener is cleared so the current listener still gets
            // ConnectionLost; nothing more is reported until setListener is called again.
            setState(TransportState.ConnectionLost);
            listener = null;
        }
    }

    public void setListener(TransportListener listener)
    {
        this.listener = listener;
    }

    public boolean write(ByteBuffer data)
    {
        boolean success = false;

        // Returns false without touching the buffer when not connected.
        if (tcpSocket != null && tcpOutput != null && tcpSocket.isConnected())
        {
            try
            {
                ((Buffer) data).flip();
                // The buffer must arrive in write mode: after putting 3 bytes its position is 3,
                // and the flip gives limit 3 and position 0, so 3 bytes are sent; an already
                // flipped buffer would flip to limit 0 and send nothing.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                tcpOutput.write(bytes);
                success = true;
            }
            catch (Exception e)
            {
                if (listener != null)
                {
                    listener.errorIndication(TcpTransport.this, e.getMessage());
                }
                e.printStackTrace();

                // Any write failure ends the connection, and the listener is told of the error
                // before it is cleared.
                disconnect();
            }
        }

        return success;
    }

    private void setState(TransportState newState)
    {
        // Notifies only on a real change, so a repeated state reaches the listener once.
        if (newState != state)
        {
            state = newState;
            if (listener != null)
            {
                listener.stateChangeIndication(TcpTransport.this, newState);
            }
        }
    }
}
