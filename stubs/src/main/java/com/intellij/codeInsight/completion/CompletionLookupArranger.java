// Stand-in for IntelliJ IDEA: the completion list's arranger.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupArranger;

public class CompletionLookupArranger extends LookupArranger {

    public com.intellij.openapi.util.Pair<java.util.List<com.intellij.codeInsight.lookup.LookupElement>, Integer> arrangeItems() {
        // Insertion order, index 0 selected; IntelliJ sorts by relevance.
        return com.intellij.openapi.util.Pair.create(new java.util.ArrayList<>(items), 0);
    }

    private final java.util.List<com.intellij.codeInsight.lookup.LookupElement> items = new java.util.ArrayList<>();

    @Override
    public CompletionLookupArranger createEmptyCopy() {
        return new CompletionLookupArranger();
    }

    public void addElement(CompletionResult result) {
        items.add(result.getLookupElement());
    }
}
