// Stand-in for IntelliJ IDEA: how completion items are sorted.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElementWeigher;

public abstract class CompletionSorter {
    public static CompletionSorter emptySorter() {
        return new CompletionSorterImpl();
    }

    public static CompletionSorter defaultSorter(CompletionParameters parameters, PrefixMatcher matcher) {
        // Empty here, without the platform's default weighers; parameters and matcher are ignored.
        return new CompletionSorterImpl();
    }

    public abstract CompletionSorter weighBefore(String beforeId, LookupElementWeigher... weighers);

    public abstract CompletionSorter weighAfter(String afterId, LookupElementWeigher... weighers);

    public abstract CompletionSorter weigh(LookupElementWeigher weigher);
}
