/*
 * Wraps completion providers with performance timing. addCompletions marks the provider started
 * and running, delegates to innerAddCompletions, and marks it ended in finally, so the end is
 * reported even when the subclass throws.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Learn more on {@link PerformanceStatisticsData}
 */
public abstract class PerformanceCompletionProvider<V extends CompletionParameters> extends CompletionProvider<V> {
  @Override
  protected void addCompletions(@NotNull V parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    try {
      PerformanceStatisticsService.getCollector().started(this);
      PerformanceStatisticsService.getCollector().running(this);
      innerAddCompletions(parameters, context, result);
    } finally {
      PerformanceStatisticsService.getCollector().ended(this);
    }
  }

  /**
   * Subclasses put their real completion logic here; overriding addCompletions instead would
   * bypass the timing.
   */
  protected abstract void innerAddCompletions(@NotNull V parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result);
}
