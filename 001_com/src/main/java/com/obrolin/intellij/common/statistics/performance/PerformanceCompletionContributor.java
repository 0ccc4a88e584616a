package com.obrolin.intellij.common.statistics.performance;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.Consumer;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Learn more on {@link PerformanceStatisticsData}
 */
public abstract class PerformanceCompletionContributor extends CompletionContributor {

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Rejected requests return before started, so no ended is recorded for them.
    if (!isValid(parameters, result)) {
      return;
    }
    try {
      PerformanceStatisticsService.getCollector().started(this);
      PerformanceStatisticsService.getCollector().running(this);
      innerFillCompletionVariants(parameters, result);
    } finally {
      // Reached even when completion throws.
      PerformanceStatisticsService.getCollector().ended(this);
    }
  }

  protected abstract boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result);

  public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    try {
      // Time in the platform's default filling is excluded from this contributor's running time,
      // and running resumes in finally.
      PerformanceStatisticsService.getCollector().notRunning(this);
      super.fillCompletionVariants(parameters, result);
    } finally {
      PerformanceStatisticsService.getCollector().running(this);
    }
  }

  /**
   * Run remaining contributors, only those after this one
   *
   * @param result    CompletionResultSet
   * @param consumer  will run per result
   */
  protected void runRemainingContributors(
          CompletionResultSet result,
          CompletionParameters parameters,
          Consumer<? super CompletionResult> consumer) {
    runRemainingContributors(result, parameters, consumer, true);
  }

  /**
   * Run remaining contributors
   *
   * @param result    CompletionResultSet
   * @param consumer  will run per result
   * @param onlyAfter true if to run only contributors that occurs after this in result finder
   */
  protected void runRemainingContributors(CompletionResultSet result, CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean onlyAfter) {
    PerformanceStatisticsService.getCollector().notRunning(this);
    try {
      // Running resumes only while our consumer handles a result, so the other contributors' own
      // work stays excluded.
      result.runRemainingContributors(parameters, r -> {
        PerformanceStatisticsService.getCollector().running(this);
        try {
          consumer.consume(r);
        } finally {
          PerformanceStatisticsService.getCollector().notRunning(this);
        }
      }, onlyAfter);
    } finally {
      PerformanceStatisticsService.getCollector().running(this);
    }
  }

  /**
   * Run remaining contributors
   *
   * @param result    CompletionResultSet
   * @param onlyAfter true if to run only contributors that occurs after this in result finder
   * @return results of remaining runners
   */
  protected LinkedHashSet<CompletionResult> runRemainingContributors(CompletionResultSet result, CompletionParameters parameters, boolean onlyAfter) {
    // The same pause applies while the remaining contributors collect their results.
    PerformanceStatisticsService.getCollector().notRunning(this);
    try {
      return result.runRemainingContributors(parameters, onlyAfter);
    } finally {
      PerformanceStatisticsService.getCollector().running(this);
    }
  }


}
