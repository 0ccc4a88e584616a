/*
 * Tracks whether the assistant backend is reachable and sends periodic heartbeat events describing
 * the IDE's state. start() schedules a first heartbeat after two seconds, and each sendHeartbeat
 * run schedules the next one from its finally block, forming a chain that ends when stop() sets
 * the stopped flag and cancels the pending futures. Connectivity checks run separately:
 * startIsAliveTask submits checkIsAlive to the same scheduler, throttled by lastRunTimestamp. Each
 * check may first start a handshake when no valid token exists, and then pushes its result to the
 * registered observers.
 */
package com.obrolin.intellij.common;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.completion.ContextCacheStatsService;
import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.requests.CommonPayloadProperties;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.statistics.PluginStatistics;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.common.utils.StatsCollectorBridge;
import com.obrolin.intellij.common.view.ObrolinColors;
import com.obrolin.intellij.lean.Config;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Will check from time to time that assistantBridge is alive and send heartbeat events
 */
class AssistantWatchDog {

    /**
     * Two threads, so a heartbeat and a connectivity check can run at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final AssistantBridge assistantBridge;
    /**
     * Written by scheduler threads and by the asynchronous handshake, and read from any thread
     * through isAlive(), hence volatile.
     */
    private volatile boolean isAlive;
    /**
     * Time the last connectivity check finished; it stays zero until the first check ends.
     */
    private volatile long lastRunTimestamp;
    private Future<?> isAliveFuture;
    private ScheduledFuture<?> heartbeatFuture;
    private Future<?> handshakeFuture;
    /**
     * Checked inside the synchronized startHeartbeatTimer, so a heartbeat that finishes after
     * stop() cannot schedule another one.
     */
    private volatile boolean stopped;
    /**
     * Each observer receives the result of every completed check, but not while a handshake is
     * only being started.
     */
    private final List<Consumer<Boolean>> observers = new ArrayList<>();
    private int lastTotalKeysTyped;

    /**
     * Resolved once by reflection; if it stays null, sendHeartbeat skips the Lombok probe.
     */
    private static Method getLoadedPluginsMethod = null;

    static {
        try {
            // Looks the method up on PluginManager first and falls back to PluginManagerCore when
            // that lookup yields null; any failure leaves the field null rather than breaking
            // class initialization.
            getLoadedPluginsMethod = ReflectionUtil.getDeclaredMethod(PluginManager.class, "getLoadedPlugins");
            if (getLoadedPluginsMethod == null) getLoadedPluginsMethod = ReflectionUtil.getDeclaredMethod(PluginManagerCore.class, "getLoadedPlugins");
        } catch (Throwable throwable) {
            getLoadedPluginsMethod = null;
        }
    }

    AssistantWatchDog(AssistantBridge assistantBridge) {
        this.assistantBridge = assistantBridge;
    }

    private void initLastRunTimestamp() {
        this.lastRunTimestamp = System.currentTimeMillis();
    }

    /**
     * Clears the stopped flag so startHeartbeatTimer will schedule again after an earlier stop().
     */
    void start() {
        stopped = false;
        startHeartbeatTimer(Duration.ofSeconds(2).getSeconds());
    }

    /**
     * Synchronized with startHeartbeatTimer, so once stopped is set no new heartbeat can be
     * scheduled; cancelling with interruption also interrupts a check that is already running.
     */
    synchronized void stop() {
        stopped = true;
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(true);
            heartbeatFuture = null;
        }
        if (isAliveFuture != null) {
            isAliveFuture.cancel(true);
            isAliveFuture = null;
        }
    }

    /**
     * Restarts the heartbeat chain only when none is pending or the last one was cancelled by
     * stop(); passing false changes nothing.
     */
    void enable(boolean enabled) {
        if (enabled &&
                (heartbeatFuture == null || heartbeatFuture.isCancelled())) {
            start();
        }
    }

    boolean isAlive() {
        return isAlive;
    }

    @SuppressWarnings("unchecked")
    private void checkIsAlive() {
        try {
            // Connectivity alone decides the result unless a handshake is needed.
            isAlive = assistantBridge.hasInternetConnection();
            if (isAlive) {
                // With a connection but no valid token, starts a handshake unless one is still
                // running, and returns without notifying observers; the handshake thread then
                // calls checkIsAlive again.
                if ((handshakeFuture == null || handshakeFuture.isDone()) && !AuthTokenHandler.instance().hasValidToken()) {
                    handshakeFuture = CompletableFuture.supplyAsync(() -> {
                        try {
                            // Runs on the common fork-join pool used by supplyAsync; this value is
                            // interim, because the recursive checkIsAlive below overwrites isAlive
                            // with a fresh connectivity reading.
                            isAlive = AssistantBridge.instance().handShake().success();
                        } catch (RuntimeException e) {
                            ObrolinUtils.LOG.warn("Unexpected error during handshake", e);
                            isAlive = false;
                        }
                        // handshakeFuture is not yet done while this runs, so the nested call
                        // never starts a second handshake and always reaches the observer loop.
                        checkIsAlive();
                        return isAlive;
                    });
                    return;
                }
            }
            for (Consumer o : observers) {
                o.accept(isAlive);
            }
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Unexpected error during isAlive check", e);
        } finally {
            // Stamped even on failure or early return, so the throttle in startIsAliveTask counts
            // from the end of every attempt.
            initLastRunTimestamp();
        }
    }

    void startIsAliveTask() {
        long elapsed = System.currentTimeMillis() - this.lastRunTimestamp;
        // Submits only the first time, or when the previous check has finished and the minimum
        // interval has passed since it ended. For example, with a 30 s interval a call 20 s after
        // the last check ends is ignored, and a call while a check is still running is always
        // ignored.
        if (isAliveFuture == null || (isAliveFuture.isDone() && elapsed > Config.CHECK_CONNECTION_MIN_INTERVAL.toMillis())) {
            isAliveFuture = scheduler.submit(this::checkIsAlive);
        }
    }

    @SuppressWarnings("unchecked")
    private void sendHeartbeat() {
        try {
            // All the properties below go into this one heartbeat event, which is handed off at
            // the end.
            IdeMessageEventBuilder ideMessageEventBuilder = assistantBridge.getIdeMessageEventBuilder("heartbeat");
            PluginStatistics pluginStatistics;

            // This shouldn't be null, but prefer to be on the safe side
            if ((pluginStatistics = ApplicationManager.getApplication().getUserData(PluginStatistics.APPLICATION_STATISTICS_KEY)) != null) {
                setUsageStatistics(ideMessageEventBuilder, pluginStatistics);
            }
            ideMessageEventBuilder
                    .withProperty("isInJSBeta", ObrolinPersistentState.getInstance().getState().getIsInJSBeta())
                    .withProperty("isDarkTheme", ObrolinColors.isDarkEditor());

            Project[] projects = ProjectManager.getInstance().getOpenProjects();
            AtomicInteger projectsWithIndexing = new AtomicInteger(0);
            // Counts open projects whose local learning manager exists and has run at least once;
            // the AtomicInteger is used because a lambda cannot modify a local int. For example,
            // three projects where two have a manager and one of those has run gives 1.
            Stream.of(projects).forEach(p -> LocalLearningManagerService.doWithManagerIfExists(p, localLearningManagerService -> {
                projectsWithIndexing.addAndGet(localLearningManagerService.getLastRun() == null ? 0 : 1);
            }));

            ideMessageEventBuilder.withProperty(CommonPayloadProperties.OPEN_PROJECTS_SDKS.getName(), IDEUtils.getOpenProjectsJdks());

            ideMessageEventBuilder
                    .withProperty("telemetryEnabled", ObrolinPersistentState.getInstance().getState().isTelemetryEnabled())
                    .withProperty("numberOfOpenedProjects", projects.length)
                    .withProperty("numberOfOpenedCompleteIndexingProjects", projectsWithIndexing.get())
                    .withProperty("isMLSortingEnabled", StatsCollectorBridge.isAnyMLSortEnabled());

            // Send additional data on cache state
            ContextCacheStatsService.doWithServiceIfExists(contextCacheStatsService -> {
                // These properties appear only when the service exists; otherwise the event
                // carries no context-cache fields.
                ContextCacheStatsService.DeltaCacheStats deltaCacheStats = contextCacheStatsService.getDeltaCacheStats();
                ideMessageEventBuilder
                        .withProperty("contextRequestCount", deltaCacheStats.getRequestCount())
                        .withProperty("contextHitCount", deltaCacheStats.getHitCount())
                        .withProperty("contextMissCount", deltaCacheStats.getMissCount())
                        .withProperty("contextHitRate", deltaCacheStats.getHitRate())
                        .withProperty("contextMissRate", deltaCacheStats.getMissRate());
            });

            // Check to see if lombok plugin is installed
            try {
                if (getLoadedPluginsMethod != null) {
                    // The method is static, so it is invoked with a null receiver; the catch below
                    // handles reflection and cast failures. The first enabled plugin whose id
                    // matches adds its version.
                    List<IdeaPluginDescriptor> plugins = (List<IdeaPluginDescriptor>)getLoadedPluginsMethod.invoke(null);
                    if (plugins != null) {
                        plugins.stream()
                                .filter(p -> p.isEnabled() && ObjectCommonUtils.notNullAndPredicate(p.getPluginId(), id -> id.getIdString().equals("Lombook Plugin")))
                                .findFirst().ifPresent(p -> ideMessageEventBuilder.withProperty("lombokPluginVersion", p.getVersion()));
                    }
                }
            } catch (Throwable throwable) {
                ObrolinUtils.LOG.warn("Failed to access the loaded plugins", throwable);
            }

            // Inquiry IDEA application for idle time so we know whether or not the user is actively using the IDE
            ideMessageEventBuilder.withProperty("open", ApplicationManager.getApplication().getIdleTime() < Config.HEARTBEAT_INTERVAL.toMillis());

            // Hands the event off without waiting for its result.
            ideMessageEventBuilder.asStringAsync();
        } finally {
            // Runs even if building the event threw, so statistics are reset after every attempt
            // and the next heartbeat is still scheduled; without it, an exception would end the
            // chain.
            PluginStatistics.resetApplicationStatistics();
            startHeartbeatTimer(Config.HEARTBEAT_INTERVAL.getSeconds());
        }
    }

    /**
     * Language ids and module type ids are flattened into searchable strings through
     * toEasilySearchableString.
     */
    private void setUsageStatistics(@NotNull IdeMessageEventBuilder heartbeatEventBuilder, @NotNull PluginStatistics pluginStatistics) {
        heartbeatEventBuilder
                .withProperty("usedLanguages", PluginStatistics.toEasilySearchableString(pluginStatistics.getUsedLanguagesIds().stream()))
                .withProperty("moduleTypeIds", PluginStatistics.toEasilySearchableString(PluginStatistics.getModuleTypeIds().stream()))
                .withProperty("missingTypesInstallations", pluginStatistics.getNumberOfMissingTypesInstallations());
    }

    /**
     * Adds each typing statistic with a non-null value, but only when Java textual completions are
     * enabled.
     */
    private void setTypingStatistics(@NotNull IdeMessageEventBuilder heartbeatEventBuilder, @NotNull PluginStatistics pluginStatistics) {
        if (! ObrolinUtils.isEnableJavaTextualCompletions()) {
            return;
        }

        for (Map.Entry<String, Number> entry : pluginStatistics.getTypingStatisticsMap().entrySet()) {
            heartbeatEventBuilder.withNonNullProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Schedules a single run rather than a repeating one; heartbeatFuture is replaced each time so
     * that stop() cancels the latest.
     */
    private synchronized void startHeartbeatTimer(final long seconds){
        if (stopped) {
            return;
        }
        heartbeatFuture = scheduler.schedule(this::sendHeartbeat, seconds, TimeUnit.SECONDS);
    }

    /**
     * Observers are never removed, and each one receives every later check result.
     */
    void register(Consumer<Boolean> action) {
        observers.add(action);
    }
}
