package ch.sysatec.kart;

/**
 * The kart's status registers. Addresses lie in 0..15 and match the status frames the kart sends.
 */
public enum KartStatusRegister {
    HallSensorCounter1(0),
    HallSensorCounter2(1),
    SteeringStatus(2),
    SteeringPosition(3),
    DistanceSensor(4),
    BatteryVoltageLevel(5),
    ExternalEndSwitchState(6),
    SequenceStatus(7),
    ProximitySensor1(8),
    ProximitySensor2(9),
    ProximitySensor3(10),
    ProximitySensor4(11),
    AmbientLightSensor1(12),
    AmbientLightSensor2(13),
    AmbientLightSensor3(14),
    AmbientLightSensor4(15);

    private final int address;

    KartStatusRegister(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    /** The register at that address, or null when no register has it. */
    public static KartStatusRegister fromAddress(int address) {
        for (KartStatusRegister register : values()) {
            if (register.address == address) {
                return register;
            }
        }
        return null;
    }
}
