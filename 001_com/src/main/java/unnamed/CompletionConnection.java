/*
 * Binds TextualClient to this plugin. It logs through the plugin logger, opens sockets with
 * TextualCloudConnector.connect2, turns each tagged Inform into a ContextHolder for the sink, and
 * sends completion requests. The short constructor uses a 5 s reconnect delay and ping interval, a
 * 1 s socket timeout, and a 10-minute idle timeout, the last only when the idle-timeout flag is
 * on. send and reconnect both read and replace the base class's current connection.
 */
package unnamed;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.textual.persistent.TextualState;
import com.obrolin.textual.protocol.Tagged;
import com.obrolin.textual.protocol.incoming.Inform;
import com.obrolin.textual.protocol.outgoing.ClientToServer;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The connection to the textual completion server. Requests are sent only while connected; a
 * request while idle wakes the connection, and the answers of later requests arrive as informs.
 */
public final class CompletionConnection extends TextualClient {
    /**
     * error never marks a failure as reportable, while errorReportable passes the caller's choice
     * through.
     */
    private static final Listener LOG_LISTENER = new Listener() {
        @Override
        public void info(String message) {
            ObrolinUtils.LOG.info(message);
        }

        @Override
        public void warn(String message) {
            ObrolinUtils.LOG.warn(message);
        }

        @Override
        public void error(String message, Throwable e) {
            ObrolinUtils.LOG.warn(message, e, false);
        }

        @Override
        public void errorReportable(String message, Throwable e, boolean reportable) {
            ObrolinUtils.LOG.warn(message, e, reportable);
        }
    };

    private final Consumer<ContextSink.ContextHolder> sink;
    /**
     * The same value as the ping interval given to the base class.
     */
    public final Duration interval;
    public final Listener logger;
    /**
     * Cleared by TextQueryRunnerService together with a token change.
     */
    public volatile boolean authenticated = false;

    CompletionConnection(String token, Consumer<ContextSink.ContextHolder> sink) {
        this(token, sink, Duration.ofSeconds(5), Duration.ofSeconds(5), Duration.ofSeconds(1),
                ObrolinUtils.enableTextualCompletionsIdleTimeout() ? Optional.of(Duration.ofMinutes(10)) : Optional.empty());
    }

    CompletionConnection(String token, Consumer<ContextSink.ContextHolder> sink, Duration reconnectDelay, Duration pingInterval, Duration socketTimeout, Optional<Duration> idleTimeout) {
        super(token, LOG_LISTENER, reconnectDelay, pingInterval, socketTimeout, idleTimeout);
        this.sink = sink;
        this.interval = pingInterval;
        this.logger = LOG_LISTENER;
    }

    @Override
    protected Optional<Socket> connectSocket() {
        return TextualCloudConnector.connect2();
    }

    @Override
    protected void handleInform(Tagged<Inform> inform) {
        // The tag is passed on unchanged, so the predictions stay paired with the request they
        // answer. Each prediction keeps its text and log probability, and SuggestionSet sorts them
        // best first.
        sink.accept(new ContextSink.ContextHolder(inform.tag, new SuggestionSet(inform.value.predictions.stream()
                .map(prediction -> new TextualPrediction(prediction.text, prediction.logprob))
                .collect(Collectors.toList()))));
    }

    void send(CompletionContext2 context) throws IOException {
        // lastActivity is updated on every call, whatever the state, including calls that send
        // nothing.
        lastActivity = System.currentTimeMillis();
        Connection current = getConnection();
        // The request is sent only in CONNECTED. In IDLE it only wakes the connection and is not
        // sent, and in DISCONNECTED or AUTHENTICATING nothing happens.
        if (current.state == TextualState.IDLE) {
            // Woken by use: connect again at once, without the reconnect delay.
            reconnecting = false;
            setConnection(new Connection(TextualState.DISCONNECTED, null));
        } else if (current.state == TextualState.CONNECTED) {
            // An IOException from the channel reaches the caller.
            current.channel.send(new ClientToServer.CompleteMessage(context));
        }
    }

    /**
     * Drops the current socket so the receive loop connects and authenticates again at once, e.g.
     * with a new token.
     */
    public void reconnect() {
        // Read first, so the socket closed below is the one in use before reset() runs.
        Connection current = getConnection();
        reconnecting = false;
        reset();
        // No channel means there is no socket to close. A failure to close is logged, not thrown.
        if (current.channel != null) {
            try {
                current.channel.socket.close();
            } catch (IOException e) {
                logger.error("Failed to close cloud connection", e);
            }
        }
    }
}
