// Stand-in for IntelliJ IDEA: where completion runs, for weighers.
package com.intellij.codeInsight.completion;

public class CompletionLocation {
    private final CompletionParameters parameters;

    public CompletionLocation(CompletionParameters parameters) {
        this.parameters = parameters;
    }

    public CompletionParameters getCompletionParameters() {
        return parameters;
    }
}
