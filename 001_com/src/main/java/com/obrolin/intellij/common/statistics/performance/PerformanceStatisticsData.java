/*
 * Holds the timing record for one caller id across start, run and end cycles, in the order the
 * block comment below sets out. A single Guava stopwatch adds up wall time over every
 * running/notRunning stretch. When the JVM supports it, CPU time for the current thread is also
 * summed for each stretch. ended turns the wall time of one cycle into a sample in a
 * LatencyRecord, and getData reports counts, totals, averages and percentiles from these fields.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.common.base.Stopwatch;
import com.intellij.internal.performance.LatencyRecord;
import com.intellij.util.ReflectionUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
All measures are taken from the same thread
The first measure is called must be "started"
Then "running" and "notRunning" can occur many times.
Then the last "notRunning" before finish must be followed by "ended" to finish the cycle.
ATT!!! "started" and "ended" must be called  from the same thread.
The rest of "running" and "notRunning" can be called from any thread (with the possibility of having total CPU time missing)
 */
class PerformanceStatisticsData {

    /**
     * Null when the JVM cannot measure current-thread CPU time; isCpuTimeSupported checks this
     * before any CPU reading is taken.
     */
    private static ThreadMXBean threadMXBean;
    private static final Method latencyRecordGetSamplesMethod;

    static {
        ThreadMXBean threadMXBean1 = ManagementFactory.getThreadMXBean();
        if (threadMXBean1.isCurrentThreadCpuTimeSupported()) {
            threadMXBean = threadMXBean1;
        } else {
            threadMXBean = null;
        }

        latencyRecordGetSamplesMethod = initGetSamplesMethod();
    }

    /**
     * Looks up LatencyRecord.getSamples by reflection and returns null if it is absent, which
     * makes getSamplesSize return -1.
     */
    private static Method initGetSamplesMethod() {
        try {
            return ReflectionUtil.getDeclaredMethod(LatencyRecord.class, "getSamples");
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Used only for a consistency check, where the number of stored samples should equal
     * invocations; returns -1 when the reflected methods are missing or fail.
     */
    private int getSamplesSize() {
        if (latencyRecordGetSamplesMethod != null) {
            try {
                Object samples = latencyRecordGetSamplesMethod.invoke(latencyRecord);
                Method method = ReflectionUtil.getDeclaredMethod(samples.getClass(), "size");
                if (method != null) {
                    return (int) method.invoke(samples);
                }
            } catch (Throwable th) {
                return -1;
            }
        }

        return -1;
    }

    protected final String id;

    /**
     * Never reset within one object, so its elapsed time adds up across all running stretches of
     * all cycles.
     */
    protected final Stopwatch stopwatch = Stopwatch.createUnstarted();

    private int invocations;

    private long startingCpuTime;
    private long startingClockTime;
    private long totalCpuTime;
    LatencyRecord latencyRecord = new LatencyRecord();

    public PerformanceStatisticsData(String id) {
        this.id = id;
    }

    protected boolean isCpuTimeSupported() {
        return threadMXBean != null;
    }

    public void started() {
        // Remembers the stopwatch total at the start of the cycle so that ended can subtract it.
        // Example: 120 ms elapsed here and 150 ms at ended gives a 30 ms sample.
        startingClockTime = stopwatch.elapsed().toMillis();
        invocations++;
    }

    public void ended() {
        if (stopwatch.isRunning()) {
            ObrolinUtils.LOG.warn("Ended called for " + id + " but stop watch is still running.");
        }
        // The sample covers only this cycle's time while running, not idle gaps between stretches,
        // and is cast to int for LatencyRecord.update.
        int clockTime = (int) (stopwatch.elapsed().toMillis() - startingClockTime);
        latencyRecord.update(clockTime);
        int realSize;
        if ((realSize = getSamplesSize()) != invocations) {
            ObrolinUtils.LOG.warn("invocations is " + invocations + " but samples size is " + realSize);
        }
    }

    public void running() {
        // Guava's start throws IllegalStateException if the stopwatch is already running, so two
        // running calls without a notRunning between them fail here.
        stopwatch.start();
        if (isCpuTimeSupported()) {
            startingCpuTime = threadMXBean.getCurrentThreadCpuTime();
        }
    }

    public void notRunning() {
        // A repeated notRunning is logged and ignored, so stop is never called on a stopped watch.
        if (!stopwatch.isRunning()) {
            ObrolinUtils.LOG.warn(id + " already not running.");
            return;
        }
        stopwatch.stop();
        if (isCpuTimeSupported()) {
            // The difference is meaningful only when notRunning runs on the same thread as
            // running; a negative value is logged and dropped rather than lowering the total.
            // Example: 5,000,000 ns adds 5 ms once converted.
            long totalRunningCpuTime = threadMXBean.getCurrentThreadCpuTime() - startingCpuTime;
            if (totalRunningCpuTime >= 0) {
                totalCpuTime += totalRunningCpuTime;
            } else {
                ObrolinUtils.LOG.warn(Thread.currentThread().getName() + " => CPU running time is negative!!!");
            }
        }
    }

    public Map<String, Number> getData() {
        // With no starts there is nothing to average, so an empty map is returned; the warning is
        // skipped for the two shared-resource ids.
        if (invocations == 0) {
            if (PerformanceStatisticsCollector.EDT_THREAD_INVOKER_ID != id
                    && PerformanceStatisticsCollector.READ_LOCK_INVOKER_ID != id ) {
                String errorMessage = "Error getting peroformance statistics data: Zero invocations for invoker: " + id
                        + ", totalClockTime = " + stopwatch.elapsed(TimeUnit.MILLISECONDS);
                ObrolinUtils.LOG.warn(
                        errorMessage,
                        new IllegalStateException(errorMessage)
                );
            }

            return Collections.emptyMap();
        }

        int realSize;
        if ((realSize = getSamplesSize()) != invocations) {
            ObrolinUtils.LOG.warn("invocations is " + invocations + " but samples size is " + realSize);
        }


        Map<String, Number> result = new LinkedHashMap<>();
        String keyPrefix = id + "-";
        result.put(keyPrefix + "invocations", invocations);
        if (isCpuTimeSupported()) {
            // Nanoseconds are converted to milliseconds before averaging, and every average uses
            // integer division: 250 ms over 3 invocations gives 83.
            long totalCpuTimeMillis = TimeUnit.NANOSECONDS.toMillis(totalCpuTime);
            result.put(keyPrefix + "totalCpuTime_millis", totalCpuTimeMillis);
            result.put(keyPrefix + "averageCpuTime_millis", totalCpuTimeMillis / invocations);
        }

        long totalClockTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        result.put(keyPrefix + "totalClockTime_millis", totalClockTime);
        result.put(keyPrefix + "averageClockTime_millis", totalClockTime / invocations);

        // Percentiles come from the per-cycle samples stored by ended, not from the running
        // totals.
        addPercentile(result, keyPrefix, 95);
        addPercentile(result, keyPrefix, 90);
        addPercentile(result, keyPrefix, 50);

        return result;
    }

    private void addPercentile(Map<String, Number> result, String keyPrefix, int percentile) {
        String key = percentile + "th_percentile";
        result.put(keyPrefix + key, latencyRecord.percentile(percentile));
    }
}
