// Stand-in for IntelliJ IDEA: what a weigher may read of the lookup.
package com.intellij.codeInsight.lookup;

public interface WeighingContext {
    String itemPattern(LookupElement element);
}
