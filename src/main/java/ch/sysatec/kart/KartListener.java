package ch.sysatec.kart;

/**
 * Notified by a Kart of its state, on the UI thread.
 */
public interface KartListener {
    void steeringPositionChanged(Kart kart, int position, float normalizedPosition);

    void steeringPositionReachedChanged(Kart kart, boolean reached);

    void batteryVoltageChanged(Kart kart, float level);

    void sequenceCompleted(Kart kart);

    void connectionStatusChanged(Kart kart, boolean connected);

    void message(Kart kart, String message);
}
