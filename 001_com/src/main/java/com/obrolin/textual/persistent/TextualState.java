package com.obrolin.textual.persistent;

/**
 * The states of one textual connection: no socket, socket open and token sent, token accepted, and
 * parked after inactivity.
 */
public enum TextualState {
    DISCONNECTED,
    AUTHENTICATING,
    CONNECTED,
    IDLE
}
