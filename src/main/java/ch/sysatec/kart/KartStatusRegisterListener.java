package ch.sysatec.kart;

/**
 * Notified by a Kart of every status register value it receives.
 */
public interface KartStatusRegisterListener {
    void statusRegisterHasChanged(Kart kart, KartStatusRegister register, int value);
}
