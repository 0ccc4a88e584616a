/*
 * Tracks whether the assistant server is reachable and keeps a periodic IDE heartbeat running on a
 * two-thread scheduler. Reachability checks are queued through startIsAliveTask, which throttles
 * them. Each result is pushed to the registered observers in registration order. When the server
 * answers but no valid token exists, a handshake on the common pool decides the result instead.
 * The heartbeat chain starts through enable or start with a two-second first delay, and each
 * heartbeat schedules the next one until stop sets the stopped flag.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.lean.Config;
import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.lean.utils.ObrolinUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

class AssistantWatchDog {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private final AssistantBridge assistantBridge;

    private volatile boolean isAlive;

    /**
     * Set when a check finishes. It starts at 0, so the first check is never throttled.
     */
    private volatile long lastRunTimestamp;

    private Future<?> isAliveFuture;
    private ScheduledFuture<?> isAlivePeriodicalFuture;
    private ScheduledFuture<?> heartbeatFuture;
    private volatile boolean heartbeatStopped;
    private Future<?> handshakeFuture;

    private final List<Consumer<Boolean>> observers = new ArrayList<>();

    AssistantWatchDog(AssistantBridge assistantBridge) {
        this.assistantBridge = assistantBridge;
    }

    private void initLastRunTimestamp() {
        lastRunTimestamp = System.currentTimeMillis();
    }

    void start() {
        heartbeatStopped = false;
        startHeartbeatTimer(Duration.ofSeconds(2).getSeconds());
    }

    /**
     * The flag is set and the future cancelled under the same lock that startHeartbeatTimer holds,
     * so a heartbeat that is already running cannot schedule another one after stop.
     */
    void stop() {

        synchronized (this) {
            heartbeatStopped = true;
            if (heartbeatFuture != null) {
                heartbeatFuture.cancel(true);
                heartbeatFuture = null;
            }
        }
        if (isAliveFuture != null) {
            isAliveFuture.cancel(true);
            isAliveFuture = null;
        }
    }

    /**
     * Only a valid token starts the heartbeat; false never stops it.
     */
    void enable(boolean tokenValid) {
        if (tokenValid) {
            if (heartbeatFuture == null || heartbeatFuture.isCancelled()) {
                start();
            }
        }
    }

    boolean isAlive() {
        return isAlive;
    }

    private void checkIsAlive() {
        try {
            isAlive = assistantBridge.hasInternetConnection();

            // With the server reachable, no valid token and no handshake running, a handshake runs
            // on the common pool. Its result overrides isAlive; on success the follow-up check notifies
            // observers instead of this one, on failure observers are notified with false.
            if (isAlive && (handshakeFuture == null || handshakeFuture.isDone()) && !AuthTokenHandler.instance().hasValidToken()) {
                handshakeFuture = CompletableFuture.supplyAsync(() -> {
                    isAlive = AssistantBridge.instance().handShake().success();
                    if (isAlive) {
                        checkIsAlive();
                    } else {
                        for (Consumer<Boolean> observer : observers) {
                            observer.accept(false);
                        }
                    }
                    return isAlive;
                });
            } else {
                for (Consumer<Boolean> observer : observers) {
                    observer.accept(isAlive);
                }
            }
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Unexpected error during isAlive check", e);
        } finally {
            initLastRunTimestamp();
        }
    }

    /**
     * A check is queued only when none has ever been submitted, or when the previous one has
     * finished more than 3000 ms ago. For example, a request 2 s after the last check is dropped.
     */
    void startIsAliveTask() {
        long diff = System.currentTimeMillis() - lastRunTimestamp;

        if (isAliveFuture == null || (isAliveFuture.isDone() && diff > Config.CHECK_CONNECTION_MIN_INTERVAL.toMillis())) {
            isAliveFuture = scheduler.submit(this::checkIsAlive);
        }
    }

    private void sendHeartbeat() {
        assistantBridge.getIdeMessageEventBuilder("heartbeat").asStringAsync();
        // Each heartbeat schedules the next one after Config.HEARTBEAT_INTERVAL, which is 3600
        // seconds.
        startHeartbeatTimer(Config.HEARTBEAT_INTERVAL.getSeconds());
    }

    private synchronized void startHeartbeatTimer(long delay) {
        if (!heartbeatStopped) {
            heartbeatFuture = scheduler.schedule(this::sendHeartbeat, delay, TimeUnit.SECONDS);
        }
    }

    void register(Consumer<Boolean> observer) {
        observers.add(observer);
    }
}
