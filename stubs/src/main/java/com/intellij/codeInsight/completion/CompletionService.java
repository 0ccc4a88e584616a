// Stand-in for IntelliJ IDEA: the completion service (no completion runs here).
package com.intellij.codeInsight.completion;

public class CompletionService {
    private static final CompletionService INSTANCE = new CompletionService();

    public static CompletionService getCompletionService() {
        return INSTANCE;
    }

    public CompletionProcess getCurrentCompletion() {
        return null;
    }

    public CompletionSorter defaultSorter(CompletionParameters parameters, PrefixMatcher matcher) {
        return CompletionSorter.defaultSorter(parameters, matcher);
    }
}
