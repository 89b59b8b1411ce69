/*
 * Listens on UDP port 1092 and reports each received datagram to a listener as a
 * TcpDiscoveryEntity built from the packet's text and sender address. startDiscovery binds the
 * socket, sets the volatile scan flag and starts a background thread that loops on receive while
 * the flag holds. stopDiscovery clears the flag first and then closes the socket, which makes the
 * blocked receive throw so the loop can end. Because the flag is already false, the thread stays
 * silent about that exception.
 */
package ch.sysatec.kart.comm.transport.tcp;

import android.content.Context;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.discovery.UiThreadDiscoveryListenerWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public final class TcpDiscovery implements Discovery
{
    /**
     * Kept for the object's whole life; each successful start points it at the caller's listener,
     * and the thread reports only through it.
     */
    private final UiThreadDiscoveryListenerWrapper listener;

    private DatagramSocket udpSocket;
    /**
     * Volatile because the caller's thread writes it and the discovery thread reads it on every
     * pass.
     */
    private volatile boolean udpScanActive;

    public TcpDiscovery()
    {
        listener = new UiThreadDiscoveryListenerWrapper();
        udpScanActive = false;
    }

    @Override
    public boolean startDiscovery(final DiscoveryListener listener, Context context)
    {
        boolean scanStarted = false;

        // A null listener returns false without opening a socket.
        if (listener != null)
        {
            this.listener.setListener(listener);

            try
            {
                // Throws SocketException if the port is already bound, for example on a second
                // start without a stop; that error goes straight to the caller's listener and
                // false is returned.
                udpSocket = new DatagramSocket(1092);

                // Set before the thread starts so its first loop check passes.
                udpScanActive = true;

                Thread udpScanThread = new DiscoveryThread();
                udpScanThread.start();

                scanStarted = true;
            }
            catch (final SocketException e)
            {
                listener.errorIndication(this, e.getMessage());
                e.printStackTrace();
            }
        }

        return scanStarted;
    }

    @Override
    public void stopDiscovery()
    {
        // Calling stop before start or twice does nothing.
        if (udpScanActive)
        {
            udpScanActive = false;
            // Closed first: on the JVM, disconnect() waits for a blocked receive() to end.
            udpSocket.close();
            udpSocket.disconnect();
        }
    }

    private class DiscoveryThread extends Thread
    {
        @Override
        public void run()
        {
            // One packet is reused for every receive; datagrams longer than 128 bytes are cut to
            // 128.
            DatagramPacket udpPacket = new DatagramPacket(new byte[128], 128);

            while (udpScanActive)
            {
                try // Receive responses from TCP servers
                {
                    udpSocket.receive(udpPacket);

                    if (listener != null)
                    {
                        // Only the received bytes, 0 to getLength(), become the name, decoded with
                        // the platform's default charset.
                        listener.entityFoundIndication(TcpDiscovery.this,
                                new TcpDiscoveryEntity(new String(udpPacket.getData(), 0, udpPacket.getLength()),
                                        udpPacket.getAddress()));
                    }
                }
                catch (IOException e) // Socket error, reported only while the scan is active
                {
                    // While the scan is active the error is reported and the loop receives again
                    // at once; after stop the flag is false, so the exception from close is
                    // dropped and the loop exits.
                    if (udpScanActive && listener != null)
                    {
                        listener.errorIndication(TcpDiscovery.this, e.getMessage());
                    }
                }
            }
        }
    }
}
