// Stand-in for IntelliJ IDEA: a weigher of completion items.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class CompletionWeigher {
    public abstract Comparable weigh(LookupElement element, CompletionLocation location);
}
