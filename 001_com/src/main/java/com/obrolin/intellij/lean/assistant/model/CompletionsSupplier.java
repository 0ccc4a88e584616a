/*
 * Factory that builds a Completions for a given Result status, so a constructor reference such as
 * Completions::new fits it.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.Result;

@FunctionalInterface
public interface CompletionsSupplier<TCompletionBean extends ICompletion> {
  Completions<TCompletionBean> get(Result result);
}
