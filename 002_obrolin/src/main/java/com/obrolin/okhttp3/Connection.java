package com.obrolin.okhttp3;

import java.net.Socket;

/**
 * The sockets and streams of an HTTP, HTTPS, or HTTPS+HTTP/2 connection. May be used for multiple
 * HTTP request/response exchanges. Connections may be direct to the origin server or via a proxy.
 *
 * <p>Do not confuse this class with the misnamed {@code HttpURLConnection}, which isn't so much a
 * connection as a single request/response exchange.
 */
public interface Connection {
    /** Returns the route used by this connection. */
    Route route();

    /** Returns the socket that this connection uses. */
    Socket socket();

    /**
     * Returns the TLS handshake used to establish this connection, or null if the connection is not
     * using TLS.
     */
    Handshake handshake();

    /** Returns the protocol negotiated by this connection. */
    Protocol protocol();
}
