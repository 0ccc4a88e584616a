/*
 * Keeps an authenticated connection to a message server alive on background daemon threads and
 * hands incoming inform messages to subclasses. start launches a receive loop that drives a state
 * machine through DISCONNECTED, AUTHENTICATING and CONNECTED, and a ping thread that pings while
 * connected. It can also start an idle thread that switches to IDLE once lastActivity is older
 * than the timeout. The threads share one Connection value, replaced as a whole under the instance
 * lock, together with volatile flags and the token. Subclasses supply socket creation and inform
 * handling.
 */
package unnamed;

import com.obrolin.textual.persistent.TextualState;
import com.obrolin.textual.protocol.Tagged;
import com.obrolin.textual.protocol.incoming.Inform;
import com.obrolin.textual.protocol.incoming.ServerToClient;
import com.obrolin.textual.protocol.outgoing.ClientToServer;
import com.obrolin.textual.protocol.outgoing.ZetaAuth;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Optional;

public abstract class TextualClient {

    /**
     * State and channel are replaced together as one value, so a reader never sees one state
     * paired with another connection's channel.
     */
    public static final class Connection {
        public final TextualState state;
        public final MessageChannel channel;

        public Connection(TextualState state, MessageChannel channel) {
            this.state = state;
            this.channel = channel;
        }
    }

    public Optional<Thread> idleThread = Optional.empty();
    private Connection connection = new Connection(TextualState.DISCONNECTED, null);
    public Thread receiveThread;
    public Thread pingThread;
    public final Listener listener;
    final Duration reconnectDelay;
    private final Duration pingInterval;
    public final Duration socketTimeout;
    private final Optional<Duration> idleTimeout;
    public volatile boolean running = false;
    /**
     * After the first connection attempt following start, this makes each later attempt wait
     * reconnectDelay.
     */
    public volatile boolean reconnecting = false;
    public volatile String token;
    /**
     * A millisecond timestamp that the idle thread compares with idleTimeout; it starts at
     * construction time.
     */
    public volatile Long lastActivity = System.currentTimeMillis();

    public TextualClient(String token, Listener listener, Duration reconnectDelay, Duration pingInterval, Duration socketTimeout, Optional<Duration> idleTimeout) {
        this.token = token;
        this.listener = listener;
        this.reconnectDelay = reconnectDelay;
        this.pingInterval = pingInterval;
        this.socketTimeout = socketTimeout;
        this.idleTimeout = idleTimeout;
    }

    protected abstract Optional<Socket> connectSocket();

    protected abstract void handleInform(Tagged<Inform> inform);

    /**
     * Replaced under the instance lock, which the idle thread also holds while it checks the state
     * and switches to IDLE.
     */
    public final synchronized void setConnection(Connection connection) {
        listener.info("TextualClient: Moved to " + connection.state + " state");
        this.connection = connection;
    }

    public final synchronized Connection getConnection() {
        return this.connection;
    }

    /**
     * Polls the channel, whose reads time out after socketTimeout, until a message arrives.
     * Silence longer than three ping intervals, e.g. over 30 s with a 10 s interval, resets the
     * connection and returns empty. A missing channel or a stop also returns empty.
     */
    private Optional<ServerToClient> awaitMessage() throws IOException {
        long waitStarted = System.currentTimeMillis();
        while (running) {
            // Read again on each pass because another thread may have replaced the connection.
            final MessageChannel channel = getConnection().channel;
            if (channel == null) {
                return Optional.empty();
            }
            final Optional<ServerToClient> message = channel.receive();
            if (message.isPresent()) {
                return message;
            }
            final long waited = System.currentTimeMillis() - waitStarted;
            if (waited > pingInterval.toMillis() * 3) {
                listener.warn("Did not receive a message in " + waited + " millis. Resetting");
                reset();
                break;
            }
        }
        return Optional.empty();
    }

    final class ReceiveLoop implements Runnable {

        private TextualClient client = TextualClient.this;

        @Override
        public void run() {
            // Each pass handles one step for the current state. Any throwable ends in reset, and
            // only errors other than IO and interruption are marked reportable.
            while (client.running) {
                try {
                    switch (client.getConnection().state) {
                        case DISCONNECTED: {
                            // A channel left in place by reset is closed here before reconnecting.
                            if (client.getConnection().channel != null) {
                                try {
                                    client.getConnection().channel.socket.close();
                                } catch (Throwable e) {
                                    client.listener.error("Failed to close cloud connection", e);
                                }
                            }
                            // The first attempt after start is made at once; later ones wait
                            // reconnectDelay. An interrupt skips the attempt, and the loop checks
                            // running again.
                            if (client.reconnecting) {
                                try {
                                    Thread.sleep(client.reconnectDelay.toMillis());
                                } catch (InterruptedException e) {
                                    continue;
                                }
                            }
                            client.reconnecting = true;

                            Optional<Socket> socket = client.connectSocket();
                            // If no socket is obtained the state stays DISCONNECTED, and the next
                            // pass retries after the delay.
                            if (socket.isPresent()) {
                                Socket opened = socket.get();
                                // The read timeout lets receive return empty from time to time, so
                                // awaitMessage can check running and the silence limit.
                                opened.setSoTimeout((int) client.socketTimeout.toMillis());
                                opened.setTcpNoDelay(true);
                                client.setConnection(new Connection(TextualState.AUTHENTICATING, new MessageChannel(opened)));
                            }
                            break;
                        }
                        case AUTHENTICATING: {
                            // Sends a bearer-token auth message and expects the very next message
                            // to report success; any other message resets. An empty result means
                            // awaitMessage already reset or the client stopped, so nothing more is
                            // done here.
                            final ClientToServer.ObrolinAuthMessage authMessage = new ClientToServer.ObrolinAuthMessage();
                            authMessage.ZetaAuth = new ZetaAuth();
                            authMessage.ZetaAuth.token = client.token;
                            authMessage.ZetaAuth.token_type = "Bearer";
                            client.getConnection().channel.send(authMessage);
                            Optional<ServerToClient> opt = client.awaitMessage();
                            opt.ifPresent(msg -> {
                                if (msg.authSuccessful().isPresent()) {
                                    client.setConnection(new Connection(TextualState.CONNECTED, client.getConnection().channel));
                                } else {
                                    client.listener.warn("Acme Textual expected AuthSuccessful message, but got " + msg.type());
                                    client.reset();
                                }
                            });
                            break;
                        }
                        case CONNECTED: {
                            final Optional<ServerToClient> opt = client.awaitMessage();
                            if (opt.isPresent()) {
                                final ServerToClient serverMessage = opt.get();
                                // Inform messages go to the subclass, and a failure there is
                                // logged without dropping the connection. Pongs are accepted
                                // silently, and any other type resets.
                                if (serverMessage.inform().isPresent()) {
                                    try {
                                        client.handleInform(serverMessage.inform().get());
                                    } catch (Throwable e) {
                                        client.listener.error("informHandler threw an exception", e);
                                    }
                                } else if (!serverMessage.pong().isPresent()) {
                                    client.listener.warn("Received an unexpected message of type " + serverMessage.type() + ". Resetting....");
                                    client.reset();
                                }
                            }
                            break;
                        }
                        // While IDLE the loop only polls every 50 ms; reset leaves IDLE alone, so
                        // leaving this state takes a setConnection call with another state.
                        case IDLE: {
                            Thread.sleep(50L);
                            break;
                        }
                    }
                } catch (Throwable e) {
                    client.reset();
                    client.listener.errorReportable("Acme Textual client failed. Resetting", e, !(e instanceof IOException) && !(e instanceof InterruptedException));
                }
            }
        }
    }

    /**
     * A second call while running does nothing. The flags are set before the threads start, so
     * their loops see running as true.
     */
    public final synchronized void start() {
        if (this.running)
            return;
        this.running = true;
        this.reconnecting = false;
        this.receiveThread = new Thread(new ReceiveLoop());
        this.receiveThread.setDaemon(true);
        this.receiveThread.setName("Acme Textual completions receive thread");

        this.receiveThread.start();
        this.pingThread = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(pingInterval.toMillis());
                    // Pings are sent only while CONNECTED; an interrupt only cuts the sleep short
                    // before running is checked again.
                    if (isConnected()) {
                        getConnection().channel.send(new ClientToServer.PingMessage());
                    }
                } catch (InterruptedException e) {
                } catch (Throwable e) {
                    listener.error("Failed to send ping", e);
                }
            }
        });
        this.pingThread.setDaemon(true);
        this.pingThread.setName("Acme Textual completions background ping thread");

        this.pingThread.start();

        if (this.idleTimeout.isPresent()) {
            Thread thread = new Thread(() -> {
                while (running) {
                    // Computed outside the lock; the state check and the switch to IDLE happen
                    // under it, so they cannot interleave with setConnection calls from other
                    // threads.
                    final boolean idleTimeout = System.currentTimeMillis() - lastActivity > TextualClient.this.idleTimeout.get().toMillis();
                    synchronized (TextualClient.this) {
                        final Connection connection = getConnection();
                        if (connection.state != TextualState.IDLE && idleTimeout) {
                            // The channel is closed after the switch, so the receive loop's
                            // blocked read fails, its reset leaves IDLE as it is, and it then
                            // waits in IDLE. A connection that is already IDLE is not touched
                            // again.
                            setConnection(new Connection(TextualState.IDLE, null));
                            if (connection.channel != null) {
                                try {
                                    connection.channel.socket.close();
                                } catch (Throwable e) {
                                    listener.error("Failed to close cloud connection", e);
                                }
                            }
                        }
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            });
            thread.setDaemon(true);
            thread.setName("Acme Textual completions background idle thread");
            thread.start();
            idleThread = Optional.of(thread);
        }
    }

    public final boolean isConnected() {
        return getConnection().state == TextualState.CONNECTED;
    }

    public final void reset() {
        // Keeps the old channel so the receive loop can close it in the DISCONNECTED branch, and
        // leaves an IDLE connection alone so reset cannot undo the idle switch.
        if (getConnection().state != TextualState.IDLE)
            setConnection(new Connection(TextualState.DISCONNECTED, getConnection().channel));
    }

    public interface Listener {
        void info(String message);

        void warn(String message);

        void error(String message, Throwable e);

        void errorReportable(String s, Throwable e, boolean reportable);
    }
}
