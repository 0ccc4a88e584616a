package com.obrolin.intellij.javascript.completion;

/**
 * Lets completion code ask the running completion to restart when the typed prefix changes.
 */
public interface CompletionContext {
    void restartOnPrefixChange();
}
