/*
 * Collector contract: callers report start, end, running and idle spans, plus read-lock use, for
 * an invoker object; reset and getData manage the accumulated metrics as key-to-number maps.
 */
package com.obrolin.intellij.common.statistics.performance;

import java.util.List;
import java.util.Map;

/**
 * Learn more on {@link PerformanceStatisticsData}
 */
public interface IPerformanceStatisticsCollector {

  void started(Object invoker);

  void ended(Object invoker);

  void running(Object invoker);

  void notRunning(Object invoker);

  void readLockAcquired(Object invoker);

  void readLockReleased(Object invoker);

  void reset();

  List<Map<String, Number>> getData();
}
