package com.obrolin.textual.protocol.outgoing;

/**
 * The token the client authenticates with, and its type.
 */
public final class ZetaAuth {
    public String token;
    public String token_type;
}
