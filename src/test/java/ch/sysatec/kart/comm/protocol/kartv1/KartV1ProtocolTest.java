/*
 * Tests KartV1Protocol against an in-memory transport that captures written bytes and lets the
 * test push input. Each test runs connect first, which ties the transport to the protocol and
 * initializes it. Every indication is recorded as a string in arrival order. One test checks how
 * register writes are encoded as frames and how incoming bytes are parsed: garbage is skipped, bad
 * frames are dropped and frames split across chunks are completed. The other checks which
 * connection states are reported when the transport drops and when the protocol is disposed.
 */
package ch.sysatec.kart.comm.protocol.kartv1;

import static org.junit.Assert.*;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KartV1ProtocolTest {
    private final List<String> heard = new ArrayList<>();
    private final ProtocolListener listener = new ProtocolListener() {
        public void registerValueIndication(Protocol p, KartStatusRegister r, int v) { heard.add(r + "=" + v); }
        public void stateChangeIndication(Protocol p, ProtocolState s) { heard.add(s.name()); }
        public void errorIndication(Protocol p, String m) { heard.add(m); }
    };
    /**
     * Collects every byte the protocol writes, in order.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private TransportListener transportListener;
    /** Reports a lost connection on disconnect, as the TCP and Bluetooth transports do. */
    private final Transport transport = new Transport() {
        public void connect(String s) { }
        public void connect(DiscoveryEntity e) { }
        public boolean isConnected() { return true; }
        public void disconnect() { transportListener.stateChangeIndication(this, TransportState.ConnectionLost); }
        public void setListener(TransportListener l) { transportListener = l; }
        // Copies the written bytes, from index 0 up to limit once flipped, into sent.
        public boolean write(ByteBuffer b) { b.flip(); sent.write(b.array(), 0, b.limit()); return true; }
    };

    /**
     * The buffer is flipped so it reads from its first byte; its backing array is exactly the
     * given values.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int value : values) {
            buffer.put((byte) value);
        }
        buffer.flip();
        return buffer;
    }

    private KartV1Protocol connect() {
        KartV1Protocol protocol = new KartV1Protocol();
        // The listener is set before initialize, so any input the transport delivers already
        // reaches the protocol; initialize then reports Online.
        transport.setListener(protocol);
        protocol.initialize(transport, listener);
        return protocol;
    }

    @Test
    public void writesFramesAndResynchronisesOnInput() {
        KartV1Protocol protocol = connect();
        protocol.setRegisterValue(KartControlRegister.SteeringPosition, 300);
        protocol.setRegisterValue(KartControlRegister.DriveSpeed, -3);
        // 300 is 0x012C and -3 is 0xFFFD in sixteen-bit two's complement, sent high byte first
        // inside the 0x55 ... 0xAA frame.
        assertArrayEquals(bytes(0x55, 3, 0x01, 0x2C, 0xAA, 0x55, 1, 0xFF, 0xFD, 0xAA).array(), sent.toByteArray());

        // Bytes before a 0x55 are skipped. The frame whose end byte is 0x00 and the one for
        // register 16 are dropped without any error indication. 0x9C40 is 40000, which is reported
        // as the signed value -25536.
        protocol.dataIndication(transport, bytes(0x00, 0xAA, 0x55, 3, 0x01, 0x2C, 0xAA, // garbage, then a frame
                0x55, 5, 0x5D, 0xC0, 0x00,                                           // wrong end byte
                0x55, 16, 0x00, 0x01, 0xAA,                                          // no such register
                0x55, 5, 0x9C, 0x40, 0xAA, 0x55, 7));                                // a frame, then one cut
        // Completes the frame cut after 0x55, 7, giving SequenceStatus=1.
        protocol.dataIndication(transport, bytes(0x00, 0x01, 0xAA));
        protocol.dataIndication(transport, bytes(0x55, 5, 0x5D));                    // cut between the value bytes
        // Completes 0x5DC0, which is 24000; a frame may break between its two value bytes.
        protocol.dataIndication(transport, bytes(0xC0, 0xAA));
        assertEquals(List.of("Online", "SteeringPosition=300", "BatteryVoltageLevel=-25536", "SequenceStatus=1",
                "BatteryVoltageLevel=24000"), heard);
    }

    @Test
    public void reportsALostConnectionButNotItsOwnDisconnect() {
        connect();
        // A loss reported by the transport makes the protocol report Offline.
        transport.disconnect();
        KartV1Protocol disposed = connect();
        // After dispose the protocol is no longer ready, and no Offline is reported for it.
        disposed.dispose();
        assertFalse(disposed.isReady());
        assertEquals(List.of("Online", "Offline", "Online"), heard);
    }
}
