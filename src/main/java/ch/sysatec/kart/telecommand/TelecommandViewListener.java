package ch.sysatec.kart.telecommand;

/**
 * Told by a TelecommandView where its sticks are, each in -1..+1.
 */
public interface TelecommandViewListener {
    void driveSpeedChanged(TelecommandView view, float driveSpeed);

    void steeringPositionChanged(TelecommandView view, float steeringPosition);
}
