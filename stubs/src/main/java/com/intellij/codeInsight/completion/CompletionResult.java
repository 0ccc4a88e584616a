// Stand-in for IntelliJ IDEA: a completion item with the matcher and sorter it was added with.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class CompletionResult {
    private final LookupElement lookupElement;
    private final PrefixMatcher prefixMatcher;
    private final CompletionSorter sorter;

    protected CompletionResult(LookupElement lookupElement, PrefixMatcher prefixMatcher, CompletionSorter sorter) {
        this.lookupElement = lookupElement;
        this.prefixMatcher = prefixMatcher;
        this.sorter = sorter;
    }

    // Null when the item does not match the prefix.
    public static CompletionResult wrap(LookupElement lookupElement, PrefixMatcher prefixMatcher, CompletionSorter sorter) {
        return prefixMatcher.prefixMatches(lookupElement) ? new CompletionResult(lookupElement, prefixMatcher, sorter) : null;
    }

    public LookupElement getLookupElement() {
        return lookupElement;
    }

    public PrefixMatcher getPrefixMatcher() {
        return prefixMatcher;
    }

    public CompletionSorter getSorter() {
        return sorter;
    }

    public CompletionResult withLookupElement(LookupElement element) {
        return new CompletionResult(element, prefixMatcher, sorter);
    }

    public boolean isStartMatch() {
        return prefixMatcher.isStartMatch(lookupElement);
    }
}
