/*
 * Tracks a shared resource that several invokers may hold at once, timing only the spans when at
 * least one of them holds it. running and notRunning keep a reference count under acquiredLock.
 * The first acquire starts the base timer. The last release stops it, records the invoker if the
 * run reached 50 ms, and appends the run to a list of recent periods. getData adds per-invoker
 * counts of long runs and the number of one-second windows with over 300 ms of clock time to the
 * base data.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.common.collect.HashMultiset;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Learn more on {@link PerformanceStatisticsData}
 */
public class CommonResourceStatisticsData extends PerformanceStatisticsData {
  /**
   * The window and threshold values are in nanoseconds, to match System.nanoTime and the
   * stopwatch.
   */
  private final long window = TimeUnit.SECONDS.toNanos(1);
  private final long windowThreshold = TimeUnit.MILLISECONDS.toNanos(300);
  private final long singleRunThreshold = TimeUnit.MILLISECONDS.toNanos(50);
  private final boolean skipCpuTiming;
  private long startingClockTime;
  private List<Period> lastClockPeriods = new LinkedList<>();
  private int numberOfclockTimeWindowsAboveThreshold;
  private int acquired = 0;
  private Object acquiredLock = new Object();
  private HashMultiset<String> clockTimeActivationsAboveThreshold = HashMultiset.create();
  /**
   * This is the time spent inside running and notRunning themselves, added in finally so it is
   * counted even when the body throws.
   */
  public long totalRunningClockTime;
  public long totalNotRunningClockTime;


  public CommonResourceStatisticsData(String id) {
    this(id, false);
  }

  public CommonResourceStatisticsData(String id, boolean skipCpuTiming) {
    super(id);
    this.skipCpuTiming = skipCpuTiming;
  }

  @Override
  protected boolean isCpuTimeSupported() {
    return !skipCpuTiming && super.isCpuTimeSupported();
  }

  public void running(String invoker) {
    long t = System.nanoTime();
    try {
      synchronized (acquiredLock) {
        // Only the change from zero holders to one starts timing; overlapping acquires just raise
        // the count.
        if (acquired == 0) {
          started();
          super.running();
          startingClockTime = stopwatch.elapsed().toNanos();
        }
        acquired++;
      }
    } finally {
      synchronized (acquiredLock) {
        totalRunningClockTime += (System.nanoTime() - t);
      }
    }
  }

  public void notRunning(String invoker) {
    long t = System.nanoTime();
    try {
      synchronized (acquiredLock) {
        if (acquired == 0) {
          ObrolinUtils.LOG.warn("Can't release unacquired " + id + " resource. Invoker = " + invoker);
        }
        // Only the last holder's release closes the period, and its length is measured from
        // startingClockTime set by the matching first acquire.
        if (acquired == 1) {
          notRunning();
          ended();
          long runTime = stopwatch.elapsed().toNanos() - startingClockTime;
          if (runTime >= singleRunThreshold) {
            clockTimeActivationsAboveThreshold.add(invoker);
          }
          lastClockPeriods.add(new Period(t, runTime));
          // The window is checked only when the oldest stored period ended more than one window
          // before this release, and that check also prunes periods outside the window.
          if (t - lastClockPeriods.get(0).endTime > window) {
            if (getClockTimeInLastWindow(window) > windowThreshold) {
              numberOfclockTimeWindowsAboveThreshold++;
            }
          }
        }
        acquired--;
      }
    } finally {
      synchronized (acquiredLock) {
        totalNotRunningClockTime += (System.nanoTime() - t);
      }
    }
  }

  /**
   * Walks the periods from newest to oldest, summing those that ended within window of now and
   * stopping at the first older one; the older prefix is then removed. Example with a 1 s window:
   * periods ending 1.5 s and 0.2 s ago keep only the second. The sum is capped at
   * Integer.MAX_VALUE.
   */
  private int getClockTimeInLastWindow(long window) {
    long currTime = System.nanoTime();
    long runTime = 0;
    int toRemove = lastClockPeriods.size();
    for (ListIterator<Period> it = lastClockPeriods.listIterator(lastClockPeriods.size()); it.hasPrevious(); ) {
      Period period = it.previous();
      if (currTime - period.endTime <= window) {
        runTime += period.size;
        toRemove--;
      } else {
        break;
      }
    }
    if (toRemove > 0) {
      lastClockPeriods.subList(0, toRemove).clear();
    }

    return (int) Math.min(runTime, Integer.MAX_VALUE);
  }

  @Override
  public Map<String, Number> getData() {
    Map<String, Number> data = super.getData();
    int overThresholdTimes;
    synchronized (acquiredLock) {
      if (clockTimeActivationsAboveThreshold.size() > 0) {
        String keyPrefix = id + "-clockTimeActivationsAbove" + TimeUnit.NANOSECONDS.toMillis(singleRunThreshold) + "ms";
        clockTimeActivationsAboveThreshold.entrySet().stream().forEach(entry -> {
          data.put(keyPrefix + "_" + entry.getElement(), entry.getCount());
        });
      }
      overThresholdTimes = numberOfclockTimeWindowsAboveThreshold;
      // The current, still-open window is counted too, without being added to the stored counter.
      if (getClockTimeInLastWindow(window) > windowThreshold) {
        overThresholdTimes++;
      }
    }
    if (overThresholdTimes > 0) {
      data.put(id + "-secondsWithMoreThan" + TimeUnit.NANOSECONDS.toMillis(windowThreshold) + "msClockTime", overThresholdTimes);
    }
    return data;
  }

  static class Period {
    private final long endTime;
    private final long size;

    public Period(long endTime, long size) {
      this.endTime = endTime;
      this.size = size;
    }
  }
}
