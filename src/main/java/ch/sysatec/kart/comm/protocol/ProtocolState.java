/*
 * The two link states a Protocol reports to its ProtocolListener.
 */
package ch.sysatec.kart.comm.protocol;

public enum ProtocolState {
    Online, Offline
}
