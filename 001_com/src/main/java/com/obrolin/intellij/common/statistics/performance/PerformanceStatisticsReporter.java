/*
 * Runs a report action and then clears the collected statistics, even when the action throws. The
 * default action sends every collected value as a property of a "performance-report" IDE message;
 * the other constructor accepts any action.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.requests.IdeMessagePayload;
import com.obrolin.intellij.common.utils.ObrolinUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PerformanceStatisticsReporter {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Runnable publisher;

    public PerformanceStatisticsReporter() {
        this(()-> report());
    }

    public PerformanceStatisticsReporter(Runnable publisher) {
        this.publisher = publisher;
    }

    void publish() {
        runPublisher(publisher);
    }

    private static void runPublisher(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable th) {
            ObrolinUtils.LOG.warn("Error publishing performance statistics report", th);
        } finally {
            // Resetting in finally means a failed report does not carry old numbers into the next
            // period.
            PerformanceStatisticsService.getCollector().reset();
        }
    }

    private static void report() {
        IdeMessageEventBuilder builder = AssistantBridge.instance().getIdeMessageEventBuilder("performance-report");
        IdeMessagePayload payload = builder.getPayload();

        // All maps are flattened into one payload; per-caller keys carry their id prefix, which
        // keeps them apart.
        PerformanceStatisticsService.getCollector()
                .getData().stream()
                .forEach(it -> it.forEach(payload::setProperty));

        builder.asStringAsync();
    }

}
