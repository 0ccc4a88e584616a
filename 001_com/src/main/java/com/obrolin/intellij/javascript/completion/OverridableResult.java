/*
 * Wraps a completion result with a flag that starts false and stays true once markOverridden is
 * called, since nothing resets it.
 */
package com.obrolin.intellij.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResult;

public class OverridableResult {

    public final CompletionResult result;
    private boolean overridden;

    public OverridableResult(CompletionResult result) {
        overridden = false;
        this.result = result;
    }

    public void markOverridden() {
        overridden = true;
    }

    public boolean overridden() {
        return overridden;
    }
}
