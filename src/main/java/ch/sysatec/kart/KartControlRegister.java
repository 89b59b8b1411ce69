package ch.sysatec.kart;

/**
 * The kart's control registers. Addresses lie in 0..15 and match the registers the kart reads.
 */
public enum KartControlRegister {
    DrivePwmPeriod(0),
    DriveSpeed(1),
    SteeringStepPeriod(2),
    SteeringPosition(3),
    SteeringEndSwitchAddress(4),
    HardwareSettings(5),
    LEDs(6),
    SequenceControlRegister(7),
    SequenceFifoRegister(8),
    UpdateInterval(9);

    private final int address;

    KartControlRegister(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }
}
