package ch.sysatec.kart;

import java.util.EnumSet;

/**
 * Bits of the HardwareSettings control register, one per member in declaration order.
 */
public enum KartHardwareSettings {
    InverseDriveMotorDirection,
    InverseSteeringDirection,
    InverseSteeringEndContactPosition,
    RestartSlaves;

    public static int toInt(EnumSet<KartHardwareSettings> settings) {
        int value = 0;
        for (KartHardwareSettings setting : settings) {
            value |= 1 << setting.ordinal();
        }
        return value;
    }
}
