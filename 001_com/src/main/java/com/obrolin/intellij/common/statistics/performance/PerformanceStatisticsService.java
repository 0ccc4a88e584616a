/*
 * Holds the application service that owns the single collector and the optional reporter, both
 * chosen once in the constructor. When the performance report setting is on, a real collector is
 * paired with a reporter that writes the statistics to the log. Otherwise every call goes to a
 * collector that does nothing, and no reporter exists. The static accessors reach the instance
 * fetched when the class loads.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PerformanceStatisticsService {
    private static final PerformanceStatisticsService INSTANCE = ServiceManager.getService(PerformanceStatisticsService.class);
    private final IPerformanceStatisticsCollector collector;
    private final PerformanceStatisticsReporter reporter;

    public static IPerformanceStatisticsCollector getCollector() {
        return INSTANCE.collector;
    }

    /*
    Publishing and resetting statistics after publishing it.
     */
    public static void publishReport() {
        // With no reporter only reset runs here; with a reporter, this reset follows the one the
        // reporter already does in its finally block.
        if (INSTANCE.reporter != null) {
            INSTANCE.reporter.publish();
        }
        INSTANCE.collector.reset();
    }

    public PerformanceStatisticsService() {
        if (ObrolinUtils.isPerformanceStatisticsReportEnabled()) {
            // Log layout: each non-empty map becomes key=value lines, maps are separated by a
            // dashed line, and a final dashed line comes before "Report end."
            reporter = new PerformanceStatisticsReporter(() -> {
                String message = "Performance statistics report:\n"
                        + getCollector().getData().stream()
                        .filter(map -> !map.isEmpty())
                        .map(map -> map.entrySet().stream()
                                .map(Object::toString)
                                .collect(Collectors.joining("\n")))
                        .collect(Collectors.joining("\n-----------------\n", "", "\n-----------------\n"))
                        + "\nReport end.";
                ObrolinUtils.LOG.info(message);

            });
            collector = new PerformanceStatisticsCollector();
        } else {
            collector = new NoOpCollector();
            reporter = null;
        }
    }

    /**
     * Used when reporting is off: every call does nothing, and getData returns null rather than a
     * list.
     */
    static class NoOpCollector implements IPerformanceStatisticsCollector {
        private NoOpCollector() {
        }

        @Override
        public void started(Object invoker) {

        }

        @Override
        public void ended(Object invoker) {

        }

        @Override
        public void running(Object invoker) {

        }

        @Override
        public void notRunning(Object invoker) {

        }

        @Override
        public void readLockAcquired(Object invoker) {

        }

        @Override
        public void readLockReleased(Object invoker) {

        }

        @Override
        public void reset() {

        }

        @Override
        public List<Map<String, Number>> getData() {
            return null;
        }
    }
}
