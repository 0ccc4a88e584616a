/*
 * Gives defaults for all four CompletionSelectionAnalyticsDataProvider methods: no prolog facts,
 * no method target, a null manual action and the local learning origin.
 */
package com.obrolin.intellij.common.local;

import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public interface LocalSelectionAnalyticsDataProvider extends CompletionSelectionAnalyticsDataProvider {

  @NotNull
  default Collection<String> getProlog() {
    return Collections.emptyList();
  }

  default boolean isPrologContainsMethodTarget() {
    return false;
  }

  default String getManualCompletionsAction() {
    return null;
  }

  default String getOrigin() {
    return LocalLearningManagerService.ORIGIN;
  }
}
