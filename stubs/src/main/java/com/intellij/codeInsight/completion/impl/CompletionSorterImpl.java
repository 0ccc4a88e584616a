// Stand-in for IntelliJ IDEA: the completion sorter: a list of weighers.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.lookup.LookupElementWeigher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompletionSorterImpl extends CompletionSorter {
    private final List<LookupElementWeigher> weighers = new ArrayList<>();

    public static LookupElementWeigher weighingFactory(LookupElementWeigher weigher) {
        return weigher;
    }

    /**
     * Changes and returns this sorter and ignores beforeId, putting the weighers first; the
     * platform returns a new sorter with them before that id.
     */
    @Override
    public CompletionSorter weighBefore(String beforeId, LookupElementWeigher... weighers) {
        this.weighers.addAll(0, Arrays.asList(weighers));
        return this;
    }

    @Override
    public CompletionSorter weighAfter(String afterId, LookupElementWeigher... weighers) {
        this.weighers.addAll(Arrays.asList(weighers));
        return this;
    }

    @Override
    public CompletionSorter weigh(LookupElementWeigher weigher) {
        weighers.add(weigher);
        return this;
    }

    public List<LookupElementWeigher> getWeighers() {
        return weighers;
    }

    public CompletionSorterImpl withClassifier(String anchorId, boolean beforeAnchor, LookupElementWeigher weigher) {
        if (beforeAnchor) weighers.add(0, weigher); else weighers.add(weigher);
        return this;
    }
}
