/*
 * Owns one textual completion client and starts or stops its connection as a feature flag turns on
 * and off. bindToFlag registers a flag callback that calls activate or deactivate under the flag's
 * monitor, applies the flag's current state once, and registers deactivate with the lifecycle
 * disposer. activate and deactivate keep a reference count, so the connection is started only on
 * the first activation and its threads are stopped only when the count drops back to zero.
 * syncToken pushes token changes reported by the auth handler into the connection and reconnects
 * only when the token differs.
 */
package com.obrolin.intellij.common.completion.textual;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.core.LifecycleHelper;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Disposer;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ServiceNotFoundException;

import org.jetbrains.annotations.NotNull;

import unnamed.CompletionConnection;
import unnamed.ContextSink;
import unnamed.TextualCompletionClient;

public class TextQueryRunnerService {
    /**
     * Built from the token current when the service is created; syncToken later updates the token
     * on its connection.
     */
    private final TextualCompletionClient connection = new TextualCompletionClient(AuthTokenHandler.instance().getToken());
    /**
     * Keeps the auth validation listener registered at most once per instance, even when activate
     * runs again after a full deactivation.
     */
    private final AtomicBoolean listenerRegistered = new AtomicBoolean(false);
    /**
     * Number of activate calls not yet matched by deactivate; read and changed only inside this
     * instance's synchronized methods.
     */
    private int refCount;

    @NotNull
    public static ContextSink getConnection() {
        TextQueryRunnerService service = ServiceManager.getService(TextQueryRunnerService.class);
        // When the service is not registered, a fresh instance is created and its client is
        // returned, but this method never activates it.
        if (service == null) {
            ObrolinUtils.LOG.warn("TextQueryRunnerService not found.", new ServiceNotFoundException("TextQueryRunnerService not found."));
            service = new TextQueryRunnerService();
        }

        return service.connection;
    }

    public static void bindToFlag(FeatureFlagImpl flag) {
        final TextQueryRunnerService instance;
        if ((instance = ServiceManager.getService(TextQueryRunnerService.class)) == null) {
            return;
        }

        // Each state change is applied while holding the flag's monitor, so callback-driven
        // activation and the initial check below run one at a time.
        flag.registerStateChangeCallback(() -> {
            synchronized (flag) {
                if (flag.isOn()) {
                    instance.activate();
                } else {
                    instance.deactivate();
                }
            }
        });

        synchronized (flag) {
            if (flag.isOn()) {
                instance.activate();
            }
        }

        // Registers deactivate to run when the lifecycle helper is disposed.
        Disposer.register(LifecycleHelper.getInstance(), instance::deactivate);
    }

    private synchronized void activate() {
        // Only the 0-to-1 transition does work; for example, two activations followed by one
        // deactivate leave the connection running.
        if (refCount++ == 0) {
            if (listenerRegistered.compareAndSet(false, true)) {
                AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.VALIDATION, valid -> syncToken(valid));
            }

            // A token that is already valid is synced now rather than waiting for a validation
            // event.
            if (AuthTokenHandler.instance().hasValidToken()) {
                syncToken(true);
            }

            connection.connection.start();
        }
    }

    /**
     * The event's flag is ignored; the token is read again from the handler on each call.
     */
    private void syncToken(boolean ignore) {
        TextualCompletionClient client = this.connection;
        String token = AuthTokenHandler.instance().getToken();
        CompletionConnection socket = client.connection;
        // reconnect only when the token actually changed
        if (!Objects.equals(token, socket.token)) {
            socket.token = token;
            socket.authenticated = false;
            socket.reconnect();
        }
    }

    private synchronized void deactivate() {
        // Only the 1-to-0 transition stops the connection.
        if (--refCount == 0) {
            CompletionConnection socket = connection.connection;
            synchronized (socket) {
                // An already stopped connection returns early without touching its threads.
                if (!socket.running) {
                    return;
                }
                socket.running = false;
                socket.pingThread.interrupt();
                socket.receiveThread.interrupt();
            }
            try {
                // Each join waits at most twice the connection's interval, because the left shift
                // by one doubles the milliseconds; a 10 s interval gives 20 s.
                socket.receiveThread.join(socket.interval.toMillis() << 1);
            } catch (InterruptedException e) {
                socket.logger.error("Failed to join receive thread", e);
            }
            try {
                socket.pingThread.join(socket.interval.toMillis() << 1);
            } catch (InterruptedException e) {
                socket.logger.error("Failed to join ping thread", e);
            }
            try {
                if (socket.idleThread.isPresent()) {
                    socket.idleThread.get().join(socket.interval.toMillis() << 1);
                    socket.idleThread = Optional.empty();
                }
            } catch (InterruptedException e) {
                socket.logger.error("Failed to join idle thread", e);
            }
        }
    }
}
