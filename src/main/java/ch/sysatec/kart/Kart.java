/*
 * Mirrors a kart's sixteen control registers and sixteen status registers in local arrays and
 * keeps them in step with the kart through a Protocol. Setters write the control cache and mark
 * changed registers as uncommitted. A CommitTask on an Android Handler then pushes the marked
 * registers to the protocol, every 100 ms while connected and once more right after each change.
 * Incoming status values are masked, stored and passed to status listeners. One of those listeners
 * turns them into higher-level KartListener events and drives the sequence state. connect must
 * succeed before anything is sent, and disconnect stops the periodic task and drops the protocol.
 */
package ch.sysatec.kart;

import android.os.Handler;

import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.CommunicationSetupListener;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.utils.Limits;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public class Kart {
    /**
     * Full-scale drive speed used to convert between digits and the normalized range, so 1.0f maps
     * to 15 digits.
     */
    public static final int MAXIMAL_SPEED = 15;
    public static final int MINIMAL_SPEED = -15;

    /**
     * Raw battery readings at or below this count as empty and at or above the maximum as full
     * (see getBatteryLevel).
     */
    private static final float MINIMAL_BATTERIES_LEVEL = 22000;
    private static final float MAXIMAL_BATTERIES_LEVEL = 26000;
    private static final int CONTROL_REGISTER_SYNC_INTERVAL_MS = 100;

    /**
     * Idle means no sequence. Busy means one is being uploaded or waits for the kart to report it
     * started. Running means the kart reported it active.
     */
    private enum SequenceState {
        Idle, Busy, Running
    }

    private final KartSetup setup;

    private Protocol protocol;

    private boolean steeringResetInProgress = false;

    /**
     * Indexed by register address, so every KartControlRegister and KartStatusRegister address
     * must be below 16.
     */
    private final int[] controlRegisters = new int[16];
    /**
     * Starts full so that the first commit after construction sends every register, including
     * those whose cached value is still 0.
     */
    private final EnumSet<KartControlRegister> uncommittedControlRegisters = EnumSet.allOf(KartControlRegister.class);
    private final int[] statusRegisters = new int[16];

    private final List<KartStatusRegisterListener> statusRegistersListeners = new LinkedList<>();
    private final List<KartListener> kartListeners = new LinkedList<>();

    private SequenceState sequenceState = SequenceState.Idle;

    private CommitTask commitTask;

    public Kart() {
        // Field initializers such as setupListener and kartListenerDispatcher run before this
        // constructor body, so they are already non-null here.
        setup = new KartSetup(setupListener);

        // commitTask is still null, so these calls only fill the cache and mark registers; nothing
        // is sent until a connection succeeds.
        setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
        setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
        setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
        setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
        setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
        setControlRegister(KartControlRegister.DriveSpeed, 0);
        setControlRegister(KartControlRegister.SteeringPosition, setup.steeringCenterPosition());
        setControlRegister(KartControlRegister.LEDs, 0);
        uncommittedControlRegisters.addAll(EnumSet.allOf(KartControlRegister.class));

        addStatusRegisterListener(kartListenerDispatcher);
    }

    /**
     * Copies a changed setup parameter into the matching control register. Max-speed and
     * max-position changes re-apply the current command so it is clamped against the new limit.
     */
    private final KartSetup.KartSetupListener setupListener = new KartSetup.KartSetupListener() {
        @Override
        public void parameterChanged(KartSetup.Parameter parameter) {
            switch (parameter) {
                case DrivePwmPeriod:
                    setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
                    break;
                case DriveMaxSpeed:
                    setDriveSpeed(getDriveSpeed());
                case SteeringStepPeriod:
                    setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
                    break;
                case SteeringEndSwitchAddress:
                    setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
                    break;
                // Re-centres the steering, which also clamps the command to the new maximum.
                case SteeringMaxPosition:
                    setSteeringPositionNormalized(0.0f);
                    break;
                case HardwareSettings:
                    setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
                    break;
                case UpdateInterval:
                    setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
                    break;
            }
        }
    };

    public KartSetup setup() {
        return setup;
    }

    public void connect(DiscoveryEntity entity) {
        // The outcome arrives asynchronously through commSetupListener, and later register traffic
        // through protocolListener.
        CommunicationSetup.connect(entity, protocolListener, commSetupListener);
    }

    public void disconnect() {
        // commitTask is left non-null, so later setters still post one-shot tasks; those do
        // nothing because run checks that protocol is non-null.
        if(commitTask != null) {
            commitTask.stop();
        }

        if(protocol != null) {
            protocol.dispose();
        }
        protocol = null;
        // A sequence that was uploaded or running does not outlive the connection.
        sequenceState = SequenceState.Idle;
    }

    private final CommunicationSetupListener commSetupListener = new CommunicationSetupListener() {
        @Override
        public void communicationSetupSucceeded(Protocol protocol) {
            Kart.this.protocol = protocol;

            // Marks every register uncommitted so the fresh connection receives the whole cached
            // state, not just later changes.
            uncommittedControlRegisters.addAll(EnumSet.allOf(KartControlRegister.class));
            commitTask = new CommitTask(true);
            commitTask.start();

            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, true);
            }
        }

        @Override
        public void communicationSetupFailed(String message) {
            for(KartListener listener : kartListeners) {
                listener.message(Kart.this, "Connection setup error: " + message);
            }

            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, false);
            }
        }
    };

    private final ProtocolListener protocolListener = new ProtocolListener() {
        @Override
        public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
            // Masks each raw value to the bits that register carries before caching it, so readers
            // see no stray upper bits.
            switch (register) {
                case SteeringStatus:
                    // Bit 1 is read by isSteeringPositionReached and bit 0 by
                    // isSteeringEndContactTriggered.
                    value &= 0x0003;  // Only two lower bits
                    break;
                case SteeringPosition:
                    // A position of 0 while a reset is pending ends the reset by clearing the
                    // RestartSlaves hardware setting; execution then falls through so the position
                    // is also masked to 16 bits.
                    if(value == 0 && steeringResetInProgress) {
                        setup().clearHwSetting(KartHardwareSettings.RestartSlaves);
                        steeringResetInProgress = false;
                    }
                case HallSensorCounter1:
                case HallSensorCounter2:
                case BatteryVoltageLevel:
                case DistanceSensor:
                case SequenceStatus:
                case ProximitySensor1:
                case ProximitySensor2:
                case ProximitySensor3:
                case ProximitySensor4:
                case AmbientLightSensor1:
                case AmbientLightSensor2:
                case AmbientLightSensor3:
                case AmbientLightSensor4:
                    value &= 0x0000FFFF;  // Only 16 lower bits
                    break;
                case ExternalEndSwitchState:
                    value &= 0x00000001;
                    break;
            }

            statusRegisters[register.getAddress()] = value;

            // kartListenerDispatcher is registered in the constructor, so KartListener events fire
            // from this same loop.
            for(KartStatusRegisterListener listener : statusRegistersListeners) {
                listener.statusRegisterHasChanged(Kart.this, register, value);
            }
        }

        @Override
        public void stateChangeIndication(Protocol protocol, ProtocolState state) {
            boolean online = state == ProtocolState.Online;
            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, online);
            }

            // Any state other than Online tears down the connection, which stops the periodic
            // commit and resets the sequence state.
            if(!online) {
                disconnect();
            }
        }

        @Override
        public void errorIndication(Protocol protocol, String message) {
            for(KartListener listener : kartListeners) {
                listener.message(Kart.this, "Communication error: " + message);
            }
        }
    };

    /**
     * Sends every uncommitted control register to the protocol and unmarks it. The continuous
     * instance reposts itself every 100 ms, and one-shot instances run once.
     */
    private class CommitTask implements Runnable {

        /**
         * A Handler created without a Looper binds to the creating thread's looper, so every run
         * executes on that thread, in posting order.
         */
        public final Handler commitHandler = new Handler();
        private final boolean continuously;

        CommitTask(boolean continuously) {
            this.continuously = continuously;
        }

        @Override
        public void run() {
            if(protocol != null && protocol.isReady()) {
                // EnumSet iterators never throw ConcurrentModificationException, so removing the
                // register just sent while iterating is allowed. If the protocol is not ready,
                // registers stay marked and are retried on the next tick.
                for (KartControlRegister reg : uncommittedControlRegisters) {
                    protocol.setRegisterValue(reg, controlRegisters[reg.getAddress()]);
                    synchronized (uncommittedControlRegisters) {
                        uncommittedControlRegisters.remove(reg);
                    }
                }
            }

            if(continuously) {
                commitHandler.postDelayed(this, CONTROL_REGISTER_SYNC_INTERVAL_MS);
            }
        }

        public void start() {
            commitHandler.post(this);
        }

        public void stop() {
            commitHandler.removeCallbacks(this);
        }
    }

    private void commitControlRegisters() {
        if(commitTask != null) {
            // Posts a one-shot task to the same handler so a change goes out without waiting up to
            // 100 ms for the next periodic tick.
            commitTask.commitHandler.post(new CommitTask(false));
        }
    }

    /** Drive speed in [digits] */
    public void setDriveSpeed(int driveSpeed) {
        // Clamps the magnitude and keeps the sign. With a setup maximum of 10, an input of -13
        // becomes -1 * min(13, 10) = -10.
        setControlRegister(KartControlRegister.DriveSpeed, Integer.signum(driveSpeed) * Limits.limit(Math.abs(driveSpeed), 0, setup.driveMaxSpeed()).intValue());
    }

    /** Drive speed in [-1.0f < +1.0f] */
    public void setDriveSpeedNormalized(float driveSpeed) {
        // The cast truncates toward zero: 0.5f gives (int)7.5 = 7 and -0.5f gives -7.
        setDriveSpeed((int) (MAXIMAL_SPEED * driveSpeed));
    }

    public void increaseDriveSpeed() {
        setDriveSpeed(getDriveSpeed() + 1);
    }

    public void decreaseDriveSpeed() {
        setDriveSpeed(getDriveSpeed() - 1);
    }

    /** Drive speed in [-15, 15] */
    public int getDriveSpeed() {
        return getControlRegister(KartControlRegister.DriveSpeed);
    }

    /** Drive speed in [-1.0f < +1.0f] */
    public float getDriveSpeedNormalized() {
        // A stored speed of 7 yields 7 / 15 ≈ 0.467.
        return getControlRegister(KartControlRegister.DriveSpeed) / (float)MAXIMAL_SPEED;
    }

    /** Steering position in [digits] */
    public void setSteeringPosition(int steeringPosition) {
        // Clamped to [0, steeringMaxPosition] from the setup, whatever value the caller passes.
        setControlRegister(KartControlRegister.SteeringPosition, Limits.limit(steeringPosition, 0, setup.steeringMaxPosition()).intValue());
    }

    /** Steering position in [-1.0f < +1.0f] */
    public void setSteeringPositionNormalized(float steeringPosition) {
        // Maps [-1, 1] linearly around the centre c. With c = 500, -1 gives 0, 0.5 gives 750 and 1
        // gives 1000, before clamping to the maximum.
        setSteeringPosition((int) (setup.steeringCenterPosition() * steeringPosition + setup.steeringCenterPosition() ));
    }

    /** Steering control position in [digits] */
    public int getSteeringControlPosition() {
        // The inverse of setSteeringPositionNormalized: with centre 500, a command of 750 gives
        // 750 / 500 - 1 = 0.5.
        return getControlRegister(KartControlRegister.SteeringPosition) & 0xFFFF;
    }

    /** Steering control position in [-1.0f < +1.0f] */
    public float getSteeringControlPositionNormalized() {
        return (getSteeringControlPosition() / (float) setup.steeringCenterPosition() - 1);
    }

    /** Turn steering by specified amount [digits] */
    public void turnSteeringBy(int amount) {
        setSteeringPosition(getSteeringControlPosition() + amount);
    }

    /** Turn steering by specified amount [-1.0f < +1.0f] */
    public void turnSteeringNormalizedBy(float amount) {
        // The normalized range spans 2 units (-1 to 1), so amount is doubled. From 0.0, an amount
        // of 0.25 moves the command to 0.5.
        setSteeringPositionNormalized(getSteeringControlPositionNormalized() + 2 * amount);
    }

    /** Feedback steering position in [digits] */
    public int getSteeringPosition() {
        return getStatusRegister(KartStatusRegister.SteeringPosition) & 0xFFFF;
    }

    /** Feedback steering position in [-1.0f < +1.0f] */
    public float getSteeringPositionNormalized() {
        // Uses the same centre-based scaling as the control side, applied to the feedback position
        // the kart reports.
        return (getSteeringPosition() / (float) setup.steeringCenterPosition() - 1);
    }

    public boolean isSteeringPositionReached() {
        return (getStatusRegister(KartStatusRegister.SteeringStatus) & 0x0002) != 0;
    }

    public boolean isSteeringEndContactTriggered() {
        return (getStatusRegister(KartStatusRegister.SteeringStatus) & 0x0001) != 0;
    }

    public void resetSteering() {
        steeringResetInProgress = true;
        // The pending flag is cleared by protocolListener once the reported steering position
        // reads 0.
        setup().setHwSetting(KartHardwareSettings.RestartSlaves);
    }

    public float getBatteryLevel() {
        // Linear between 22000 and 26000 and clamped. A reading of 24000 gives (24000 - 22000) /
        // 4000 = 0.5, and 21000 gives 0.
        return Limits.limit(((float) (getStatusRegister(KartStatusRegister.BatteryVoltageLevel) & 0xFFFF) - MINIMAL_BATTERIES_LEVEL) / (MAXIMAL_BATTERIES_LEVEL - MINIMAL_BATTERIES_LEVEL), 0.0f, 1.0f).floatValue();
    }

    public void setLed(int addr, boolean on) {
        // Only LEDs 0 to 3 exist as bits; other addresses are ignored.
        if (addr < 0 || addr >= 4)
            return;

        int leds = getControlRegister(KartControlRegister.LEDs);
        if (on) {
            // Address 2 sets bit value 4. The other bits keep their cached state because the whole
            // register is rewritten.
            leds |= (1 << addr);
        } else {
            leds &= ~(1 << addr);
        }
        setControlRegister(KartControlRegister.LEDs, leds);
    }

    public boolean getLed(int addr) {
        if (addr < 0 || addr >= 4)
            return false;

        int leds = getControlRegister(KartControlRegister.LEDs);
        return ((1 << addr) & leds) != 0;
    }

    public void toggleLed(int addr) {
        if (addr < 0 || addr >= 4)
            return;

        int leds = getControlRegister(KartControlRegister.LEDs);
        // XOR flips only the addressed bit. Calling it twice restores the original value and
        // leaves the register unmarked after the second call.
        leds ^= (1 << addr);
        setControlRegister(KartControlRegister.LEDs, leds);
    }



    public void setControlRegister(KartControlRegister register, int value) {
        // Writing an unchanged value neither marks the register nor posts a commit.
        boolean dirty = value != controlRegisters[register.getAddress()];
        controlRegisters[register.getAddress()] = value;
        if (dirty) {
            synchronized (uncommittedControlRegisters) {
                uncommittedControlRegisters.add(register);
                commitControlRegisters();
            }
        }
    }

    public int getControlRegister(KartControlRegister register) {
        return controlRegisters[register.getAddress()];
    }

    public int getControlRegisterUnsigned(KartControlRegister register) {
        // Reads the 16-bit pattern as unsigned: a cached -5 returns 65531.
        return controlRegisters[register.getAddress()] & 0xFFFF;
    }

    public int getStatusRegister(KartStatusRegister register) {
        return statusRegisters[register.getAddress()];
    }

    public int getStatusRegisterUnsigned(KartStatusRegister register) {
        return statusRegisters[register.getAddress()] & 0xFFFF;
    }

    /**
     * Unlike addKartListener, this accepts duplicates and null.
     */
    public void addStatusRegisterListener(KartStatusRegisterListener listener) {
        statusRegistersListeners.add(listener);
    }

    public void removeStatusRegisterListener(KartStatusRegisterListener listener) {
        statusRegistersListeners.remove(listener);
    }

    public void addKartListener(KartListener listener) {
        // Ignores null and listeners already present, so each listener is notified at most once
        // per event.
        if(listener != null && !kartListeners.contains(listener)) {
            kartListeners.add(listener);
        }
    }

    public void removeKartListener(KartListener listener) {
        if(listener != null) {
            kartListeners.remove(listener);
        }
    }

    public boolean isSequenceRunning() {
        // True while Busy as well, so a sequence counts as running from upload until the kart
        // reports it finished.
        return sequenceState != SequenceState.Idle;
    }

    public void cancelRunningSequence() {
        // Writes straight to the protocol, bypassing the control-register cache and the commit
        // task.
        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
    }

    /**
     * Uploads only from Idle. It writes 1 to the sequence control register, streams each
     * instruction and a final END into the FIFO, then writes 2. These writes go straight to the
     * protocol and are not cached.
     */
    public void run(KartSequence sequence) {
        if (sequenceState == SequenceState.Idle) {
            sequenceState = SequenceState.Busy;
            int[] instr = sequence.getKartVMInstructions();
            protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 1);
            for (int i : instr) {
                protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister, i);
            }
            protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister, new KartSequence.Instruction(KartSequence.Instruction.OpCode.END, (short)0).getKartVMInstruction());
            protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 2);
        }
    }

    /**
     * Translates raw status-register updates into KartListener events and advances the sequence
     * state machine.
     */
    private final KartStatusRegisterListener kartListenerDispatcher = new KartStatusRegisterListener() {
        @Override
        public void statusRegisterHasChanged(Kart kart, KartStatusRegister reg, int value) {
            switch (reg) {
                case SteeringStatus:
                    for(KartListener listener : kartListeners) {
                        listener.steeringPositionReachedChanged(Kart.this, isSteeringPositionReached());
                    }
                    break;
                case SteeringPosition:
                    for(KartListener listener : kartListeners) {
                        listener.steeringPositionChanged(Kart.this, getSteeringPosition(), getSteeringPositionNormalized());
                    }
                    break;

                case BatteryVoltageLevel:
                    for(KartListener listener : kartListeners) {
                        listener.batteryVoltageChanged(Kart.this, getBatteryLevel());
                    }
                    break;

                case SequenceStatus:
                    // Bit 0 of SequenceStatus reports activity. A set bit while Busy confirms the
                    // start, and a clear bit while Running marks completion, which writes 0 to the
                    // control register and notifies listeners.
                    if (sequenceState == SequenceState.Busy && (value & 0x01) == 0x1) {
                        sequenceState = SequenceState.Running;
                    } else if(sequenceState == SequenceState.Running  && (value & 0x01) == 0) {
                        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
                        sequenceState = SequenceState.Idle;
                        for(KartListener listener : kartListeners) {
                            listener.sequenceCompleted(Kart.this);
                        }
                    }
                    break;
            }
        }
    };
}
