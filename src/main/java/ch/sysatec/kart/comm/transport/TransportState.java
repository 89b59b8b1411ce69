/*
 * States a Transport reports: not connected, connected, or connection lost.
 */
package ch.sysatec.kart.comm.transport;

public enum TransportState {
    Idle, Connected, ConnectionLost
}
