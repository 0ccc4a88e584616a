package com.obrolin.okhttp3;

import com.obrolin.okio.ByteString;

/**
 * A <a href="http://dev.w3.org/html5/websockets/">web socket</a>.
 */
public interface WebSocket {
    /**
     * Returns the original request that initiated this web socket.
     */
    Request request();

    /**
     * Returns the number of message bytes enqueued to be transmitted.
     */
    long queueSize();

    /**
     * Send {@code text} as a web socket text message. Returns true if the message was enqueued.
     */
    boolean send(String text);

    /**
     * Send {@code bytes} as a web socket binary message. Returns true if the message was enqueued.
     */
    boolean send(ByteString bytes);

    /**
     * Initiates a graceful shutdown of this web socket.
     *
     * @param code Status code as defined by <a
     * href="http://tools.ietf.org/html/rfc6455#section-7.4">Section 7.4 of RFC 6455</a>.
     * @param reason Reason for shutting down or {@code null}.
     * @return true if the close frame was queued.
     */
    boolean close(int code, String reason);

    /**
     * Immediately releases resources held by this web socket, discarding any enqueued messages.
     */
    void cancel();

    /**
     * Creates a new web socket for every request it is given.
     */
    interface Factory {
        /**
         * Creates a new web socket for {@code request}; {@code listener} will be notified of
         * its events.
         */
        WebSocket newWebSocket(Request request, WebSocketListener listener);
    }
}
