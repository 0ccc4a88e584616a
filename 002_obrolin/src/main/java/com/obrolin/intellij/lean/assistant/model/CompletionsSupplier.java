/*
 * Produces a Completions batch from a Result argument.
 */
package com.obrolin.intellij.lean.assistant.model;

@FunctionalInterface
public interface CompletionsSupplier<TCompletionBean extends ICompletion> {
    Completions<TCompletionBean> get(Result ignored);
}
