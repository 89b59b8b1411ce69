/*
 * Simulates a kart in memory. getDiscovery reports one dummy entity, whose Transport class binds
 * itself to the single DummyKart when constructed. Frames written to that transport set control
 * registers or load and run a small instruction sequencer. connect starts a periodic timer that
 * recomputes status registers from the control registers and sends each one to the transport's
 * listener as a five-byte frame. Sequencer steps run on the main looper through sequenceHandler,
 * one instruction per posted step.
 */
package ch.sysatec.kart.comm.transport.dummy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;
import ch.sysatec.utils.Limits;
import ch.sysatec.utils.Timer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DummyKart {
    private static class Overflow {
        /**
         * Reduces only values above 0xFFFF, in steps of 0x10000. For example, 0x10004 becomes 4.
         * Negative values pass through unchanged.
         */
        public static int overflow16(int value) {
            while (value > 0xFFFF) value -= 0x10000;
            return value;
        }
    }

    /**
     * Created on first call without locking; every Transport, the sequencer and the timer share
     * this one instance.
     */
    private static DummyKart instance;

    public static DummyKart getInstance() {
        if(instance == null) {
            instance = new DummyKart();
        }
        return instance;
    }

    private static Discovery discovery;

    public static class DiscoveryEntity implements ch.sysatec.kart.comm.discovery.DiscoveryEntity {
        @Override
        public String getFriendlyName() {
            return "Dummy Kart";
        }

        @Override
        public String getDescription() {
            return "Virtual local Kart simulation";
        }

        @Override
        public String getUuid() {
            // A dummy uuid
            return "DUMMY";
        }

        /**
         * A class, not an instance, is returned; each construction rebinds DummyKart, so status
         * frames reach only the most recently built Transport.
         */
        @Override
        public Class<? extends Transport> getTransportImplementation() {
            return Transport.class;
        }

        @Override
        public List<Class<? extends Protocol>> getSupportedProtocols() {
            List<Class<? extends Protocol>> protoList = new ArrayList<>();
            protoList.add(KartV1Protocol.class);
            return protoList;
        }

        @Override
        public boolean equals(ch.sysatec.kart.comm.discovery.DiscoveryEntity o) {
            return (o == this);
        }
    }

    public static class Transport implements ch.sysatec.kart.comm.transport.Transport {
        private TransportListener listener;

        public Transport()
        {
            DummyKart.getInstance().transport = this;
        }

        @Override
        public void connect(String connectionString) throws Exception {
            // The connection string is ignored; Connected reaches only a listener set before this
            // call, then the status timer starts with period 100.
            if(listener != null) {
                listener.stateChangeIndication(this, TransportState.Connected);
            }
            DummyKart.getInstance().updater.schedulePeriodically(100);
        }

        @Override
        public void connect(ch.sysatec.kart.comm.discovery.DiscoveryEntity entity) throws Exception {
            connect("");
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void disconnect() {
            // Stops only the status timer; isConnected keeps returning true.
            DummyKart.getInstance().updater.stop();
        }

        @Override
        public void setListener(TransportListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean write(ByteBuffer data) {
            // The flip means the caller passes the buffer with its position after the written
            // bytes. Only a five-byte frame starting with 0x55 is decoded: address byte,
            // big-endian 16-bit value, fifth byte unread, so 55 07 00 02 xx writes 2 to register
            // 7. The result is false even for an accepted frame.
            data.flip();
            if(data.remaining() == 5) {
                int sync = data.get() & 0xFF;
                if(sync == 0x55) {
                    int adress = data.get() & 0xFF;
                    int content = data.getShort() & 0xFFFF;
                    DummyKart.getInstance().setControlRegister(adress, content);
                }
            }
            return false;
        }
    }

    Transport transport;

    /**
     * Each startDiscovery call reports a new entity synchronously before returning.
     */
    public static Discovery getDiscovery() {
        if(discovery == null) {
            discovery = new Discovery() {
                @Override
                public boolean startDiscovery(DiscoveryListener listener, Context ctx) {
                    // DUMMY driver simulates a driverless kart that does not need discovery...
                    if(listener != null) {
                        listener.entityFoundIndication(this, new DummyKart.DiscoveryEntity());
                    }
                    return true;
                }

                @Override
                public void stopDiscovery() {
                    /* Do nothing */
                }
            };
        }
        return discovery;
    }

    /**
     * Control registers are written by frames or the sequencer; status registers are rebuilt by
     * the timer.
     */
    private final int[] controlRegisters = new int[16];
    private final int[] statusRegisters = new int[16];
    private final List<KartSequence.Instruction> sequence = new ArrayList<>();
    private boolean sequenceRunning = false;
    private int sequencePlayPosition = 0;

    private void setControlRegister(int adress, int content) {
        // No side effect when running
        if(!sequenceRunning) {
            // Only addresses 0 to 15 are stored, and only 7 and 8 have side effects below.
            if (adress >= 0 && adress < controlRegisters.length) {
                controlRegisters[adress] = content;
            }
        }
        // Side effects
        switch(adress) {
            // Register 7 acts even during playback: bit 0 clears program and position, bit 1
            // starts, no bit 1 stops. So 0x03 clears, then starts an empty program that ends on
            // its first step.
            case 7: // Sequencer
                if((content & 0x01) != 0) { // Clear
                    sequenceHandler.removeCallbacksAndMessages(null);
                    sequenceRunning = false;
                    sequencePlayPosition = 0;
                    sequence.clear();
                }
                if((content & 0x02) != 0) { // Start
                    if(!sequenceRunning) {
                        sequenceRunning = true;
                        // Reported at once, so a sequence ending before the next 100 ms frame is
                        // still seen running, then ended.
                        statusRegisters[7] = 1;
                        sendStatusRegister(7);
                        sequenceHandler.post(sequenceStep);
                    }
                } else { // Stop
                    if(sequenceRunning) {
                        sequenceHandler.removeCallbacksAndMessages(null);
                        sequenceRunning = false;
                        sequencePlayPosition = 0;
                    }
                }
                break;
            // Appends one instruction while stopped: top four bits pick the opcode, low twelve are
            // the operand, so 0x5123 gives opcode value 5 and operand 0x123; unmatched values are
            // dropped.
            case 8: // Sequencer instruction register
                if(!sequenceRunning) {
                    byte opCodeValue = (byte)((content & 0xF000) >> 12);
                    KartSequence.Instruction.OpCode opCode = null;
                    for(KartSequence.Instruction.OpCode oc : KartSequence.Instruction.OpCode.values()) {
                        if(oc.toByte() == opCodeValue) {
                            opCode = oc;
                        }
                    }
                    if(opCode != null) {
                        sequence.add(new KartSequence.Instruction(opCode, (short) (content & 0x0FFF)));
                    }
                }
                break;
        }
    }

    private void sendStatusRegister(int register) {
        // Frame is 0x55, register number, the value's low 16 bits big-endian, then 0xAA; nothing
        // is sent until a Transport with a listener exists.
        if(transport != null && transport.listener != null) {
            ByteBuffer buffer = ByteBuffer.allocate(5);
            buffer.put((byte) 0x55);
            buffer.put((byte)register);
            buffer.putShort((short)statusRegisters[register]);
            buffer.put((byte) 0xAA);
            buffer.flip();
            transport.listener.dataIndication(transport, buffer);
        }
    }

    /**
     * Bound to the main looper, so steps run on the main thread one after another and never
     * overlap.
     */
    private final Handler sequenceHandler = new Handler(Looper.getMainLooper());

    private final Runnable sequenceStep = new Runnable() {
        @Override
        public void run() {
            // Each step runs one instruction and posts the next itself; that posted step runs
            // after this one returns, so it sees the increment below.
            if(sequencePlayPosition < sequence.size()) {
                KartSequence.Instruction inst = sequence.get(sequencePlayPosition);
                Log.d("Sequencer: ", inst.getOpCode() + "(" + String.valueOf(inst.getOperand()) + ")");
                switch (inst.getOpCode()) {
                    case NOP:
                    case MODIFY_REGISTER: // No VM registers here, so it passes like NOP.
                        sequenceHandler.post(sequenceStep);
                        break;
                    // Returns before the increment, leaving position 0, so the timer then reports
                    // register 7 as 0.
                    case END:
                        sequenceRunning = false;
                        sequencePlayPosition = 0;
                        return;
                    case DRIVE_LEDS:
                        // Control register 6: LEDs
                        controlRegisters[6] = inst.getOperand();
                        sequenceHandler.post(sequenceStep);
                        break;
                    case SET_LED:
                        // The operand is a mask of LED bits 0 to 3. For example, operand 5 sets
                        // LEDs 0 and 2.
                        controlRegisters[6] |= inst.getOperand() & 0x0F;
                        sequenceHandler.post(sequenceStep);
                        break;
                    case CLEAR_LED:
                        controlRegisters[6] &= ~(inst.getOperand() & 0x0F);
                        sequenceHandler.post(sequenceStep);
                        break;
                    case SET_ANGLE:
                        // Control register 3: steering angle
                        controlRegisters[3] = inst.getOperand();
                        sequenceHandler.post(sequenceStep);
                        break;
                    case SET_SPEED:
                        // Control register 1: speed. The operand is 12-bit two's complement, so
                        // 0xFFD is -3.
                        controlRegisters[1] = Limits.limit((short) (inst.getOperand() << 4) >> 4, Kart.MINIMAL_SPEED, Kart.MAXIMAL_SPEED).shortValue();
                        sequenceHandler.post(sequenceStep);
                        break;
                    case RUN_DISTANCE:
                        // TODO: RUN_DISTANCE not implemented yet
                        sequenceHandler.postDelayed(sequenceStep, inst.getOperand() * 100);
                        break;
                    case RUN_FOR:
                        // Waits operand times 10 milliseconds, so operand 50 pauses 500 ms.
                        sequenceHandler.postDelayed(sequenceStep, inst.getOperand() * 10);
                        break;
                    case GOTO_IF_REG_NZ:
                        // TODO: GOTO_IF_REG_NZ --> ONLY GOTO IMPLEMENTED (use critical angle sensor?)
                        sequencePlayPosition = inst.getOperand() - 1;
                        sequenceHandler.post(sequenceStep);
                        break;
                }
                sequencePlayPosition++;
            } else {
                sequenceRunning = false;
                sequencePlayPosition = 0;
            }
        }
    };

    private Timer updater = new Timer() {
        @Override
        public void onTimeout() {
            float t = System.currentTimeMillis() / 1000f;

            // Direction is ignored: encoders advance by |speed| per 100 ms tick. The register holds
            // the signed speed as 16 bits (-5 arrives as 0xFFFB).
            int speedRegister = Math.abs((short) controlRegisters[1]);

            // Status registers 0 and 1: encoders
            statusRegisters[0] = Overflow.overflow16(statusRegisters[0] + speedRegister);
            sendStatusRegister(0);

            // Register 1 advances like register 0: 0xFFFE plus speed 5 gives 0x10003, which
            // overflow16 wraps to 3.
            statusRegisters[1] = Overflow.overflow16(statusRegisters[1] + speedRegister);
            sendStatusRegister(1);

            // Status register 2: motor status
            statusRegisters[2] = ((statusRegisters[3] == 0) ? 1 : 0);
            // Bit 0 of register 2 means the actual angle is 0 and bit 1 that it equals the target;
            // both use the angle before this tick's step below.
            boolean angleChange = statusRegisters[3] != controlRegisters[3];
            statusRegisters[2] |= (angleChange ? 0 : 2);

            sendStatusRegister(2);

            // Status register 3: actual steering angle
            statusRegisters[3] +=
                    Limits.limit(controlRegisters[3] - statusRegisters[3], -15, 15).intValue();
            // The angle moves at most 15 per tick toward the target: target 100 from 0 gives 15,
            // 30, ... 90, then 100 on the seventh tick.
            sendStatusRegister(3);

            statusRegisters[4] = 0; // TODO
            sendStatusRegister(4);

            // Status register 5: light sensors
            statusRegisters[5] = 26000-speedRegister*50;
            // Light falls 50 per unit of speed and 200 while steering, minus up to 199 of noise:
            // speed 10 while steering gives 25300 minus 0 to 199.
            if(angleChange) {
                statusRegisters[5] -= 200;
            }
            statusRegisters[5] -= (int) (Math.random()*200);
            sendStatusRegister(5);

            // Status register 6: touch sensors
            statusRegisters[6] = (int)(32768d + Math.sin(2d * Math.PI * t)/10d * 32768d); // Kart always touching something
            // A one-second sine around 32768 with amplitude about 3277 keeps the touch value
            // between 29491 and 36044.
            sendStatusRegister(6);

            // Status register 7: sequencer state and play position
            statusRegisters[7] = (sequenceRunning ? 1 : 0);
            // Bit 0 holds running and the play position sits above it: running at position 3 gives
            // 1 + 6 = 7.
            statusRegisters[7] += (sequencePlayPosition << 1);
            sendStatusRegister(7);
        }
    };
}
