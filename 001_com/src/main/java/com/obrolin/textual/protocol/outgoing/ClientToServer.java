package com.obrolin.textual.protocol.outgoing;

import java.util.Collections;
import java.util.Map;

import unnamed.CompletionContext2;

/**
 * One message to the server: a map with one key naming its type, e.g. {"Ping": {}}.
 */
public abstract class ClientToServer {

    public static final class ObrolinAuthMessage extends ClientToServer {
        public ZetaAuth ZetaAuth;
    }

    public static final class PingMessage extends ClientToServer {
        public final Map<String, Object> Ping = Collections.emptyMap();
    }

    /**
     * Asks for predictions after the request's context; the answer is an Inform tagged with its
     * createdAt.
     */
    public static final class CompleteMessage extends ClientToServer {
        public final CompletionContext2 Complete;

        public CompleteMessage(CompletionContext2 complete) {
            this.Complete = complete;
        }
    }
}
