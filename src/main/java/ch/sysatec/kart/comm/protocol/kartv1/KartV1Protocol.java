package ch.sysatec.kart.comm.protocol.kartv1;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.UiThreadProtocolListenerWrapper;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportState;

import java.nio.ByteBuffer;

/**
 * Protocol implementation.
 */
public final class KartV1Protocol implements Protocol {

    /**
     * Wrapped so protocol notifications reach the application on the UI thread, whatever thread
     * the transport calls in on.
     */
    private UiThreadProtocolListenerWrapper listener;
    private Transport transport;
    private ProtocolState state;
    /**
     * Parser state is kept between calls, so a frame may span several dataIndication calls.
     */
    private DissectionState readState;
    private byte actualDissectionAddress;
    private short actualDissectionValue;

    public KartV1Protocol() {
        readState = DissectionState.SoF;
        state = ProtocolState.Offline;
    }

    @Override
    public void initialize(Transport transport, ProtocolListener listener) {
        // First, we retain the transport instance.
        this.transport = transport;
        // Our internal wrapper for the main listener instance.
        this.listener = new UiThreadProtocolListenerWrapper();
        // The actual main listener gets stored and notified of changes made.
        this.listener.setListener(listener);
        // The transport connected before this protocol became its listener, so it is told here.
        stateChangeIndication(transport, transport.isConnected() ? TransportState.Connected : TransportState.Idle);
    }

    @Override
    public void dispose() {
        if (transport != null) {
            // Notifications queued before this still reach the old listener. The listener is
            // dropped first, so a disconnect asked for here is not reported as a lost connection.
            listener.setListener(null);
            transport.disconnect();
            transport = null;
        }
    }

    @Override
    public boolean isReady() {
        // True only between initialize and dispose, and only while the transport reports
        // connected.
        return (transport != null) && transport.isConnected();
    }

    /** Write protocol frame to transport: start byte, address, 16 bit value, end byte. */
    @Override
    public void setRegisterValue(KartControlRegister controlRegister, int value) {
        if (transport != null) {
            // Example frame: address 3 and value 300 give 55 03 01 2C AA. The value is big-endian,
            // which is ByteBuffer's default order.
            ByteBuffer cmd = ByteBuffer.allocate(5);
            cmd.put((byte) 0x55);
            cmd.put((byte) controlRegister.getAddress());
            // Only the low 16 bits are sent, so 40000 goes out as 9C 40.
            cmd.putShort((short) value);
            cmd.put((byte) 0xaa);
            transport.write(cmd);
        }
    }

    // Transport listener callbacks
    @Override
    public void dataIndication(Transport t, ByteBuffer readBuffer) {
        while (readBuffer.hasRemaining()) {
            switch (readState) {
                case SoF:
                    // Any byte other than the start byte is skipped, which resynchronises after
                    // garbage or a lost frame.
                    if (readBuffer.get() == (byte) 0x55) {
                        readState = DissectionState.Address;
                    }
                    break;
                case Address:
                    actualDissectionAddress = readBuffer.get();
                    readState = DissectionState.Data;
                    break;
                case Data:
                    if (readBuffer.remaining() >= 2) {
                        // Read as a signed short, so 9C 40 is reported as -25536.
                        actualDissectionValue = readBuffer.getShort();
                        readState = DissectionState.EoF;
                    } else {
                        // Only the high byte has come: the low byte follows in the next call.
                        actualDissectionValue = (short) (readBuffer.get() << 8);
                        readState = DissectionState.DataLow;
                    }
                    break;
                case DataLow:
                    actualDissectionValue |= (short) (readBuffer.get() & 0xFF);
                    readState = DissectionState.EoF;
                    break;
                case EoF:
                    // A wrong end byte discards the whole frame. A frame whose address
                    // KartStatusRegister does not know is discarded as well.
                    if (readBuffer.get() == (byte) 0xaa) {
                        if (listener != null) {
                            KartStatusRegister register = KartStatusRegister.fromAddress(actualDissectionAddress);
                            if (register != null) {
                                listener.registerValueIndication(this, register, actualDissectionValue);
                            }
                        }
                    }
                    readState = DissectionState.SoF;
                    break;
            }
        }
    }

    @Override
    public void stateChangeIndication(Transport t, TransportState newState) {
        if (t == transport) {
            // Every transport state other than Connected maps to Offline. Events from a transport
            // other than the current one are ignored.
            setState((newState == TransportState.Connected) ? ProtocolState.Online : ProtocolState.Offline);
        }
    }

    @Override
    public void errorIndication(Transport t, String errorMessage) {
        if ((t == transport) && (listener != null)) {
            listener.errorIndication(this, "Transport error: " + errorMessage);
        }
    }

    private void setState(ProtocolState state) {
        // Listeners are notified only on an actual change.
        if (this.state != state) {
            this.state = state;
            listener.stateChangeIndication(this, state);
        }
    }

    private enum DissectionState {
        SoF, Address, Data, DataLow, EoF
    }
}
