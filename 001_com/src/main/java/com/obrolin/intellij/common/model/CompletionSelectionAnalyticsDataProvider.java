/*
 * Analytics data attached to a selected completion: prolog facts, whether they contain a method
 * target, the manual completion action and the origin.
 */
package com.obrolin.intellij.common.model;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface CompletionSelectionAnalyticsDataProvider {
  @NotNull
  Collection<String> getProlog();
  boolean isPrologContainsMethodTarget();
  String getManualCompletionsAction();
  String getOrigin();
}
