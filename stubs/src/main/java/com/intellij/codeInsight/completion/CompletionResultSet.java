// Stand-in for IntelliJ IDEA: the sink of completion variants.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.patterns.ElementPattern;
import com.intellij.util.Consumer;

import java.util.LinkedHashSet;

public abstract class CompletionResultSet {
    private final PrefixMatcher myPrefixMatcher;
    private final Consumer<? super CompletionResult> myConsumer;
    protected final CompletionContributor myContributor;
    private boolean stopped;

    protected CompletionResultSet(PrefixMatcher prefixMatcher, Consumer<? super CompletionResult> consumer, CompletionContributor contributor) {
        myPrefixMatcher = prefixMatcher;
        myConsumer = consumer;
        myContributor = contributor;
    }

    public PrefixMatcher getPrefixMatcher() {
        return myPrefixMatcher;
    }

    protected Consumer<? super CompletionResult> getConsumer() {
        return myConsumer;
    }

    public void passResult(CompletionResult result) {
        myConsumer.consume(result);
    }

    public abstract void addElement(LookupElement element);

    public void addAllElements(Iterable<? extends LookupElement> elements) {
        for (LookupElement element : elements) addElement(element);
    }

    public abstract CompletionResultSet withPrefixMatcher(PrefixMatcher matcher);

    public CompletionResultSet withPrefixMatcher(String prefix) {
        return withPrefixMatcher(new CamelHumpMatcher(prefix, false));
    }

    /**
     * Ignores the sorter here; IntelliJ returns a set that sorts with it.
     */
    public CompletionResultSet withRelevanceSorter(CompletionSorter sorter) {
        return this;
    }

    public void addLookupAdvertisement(String text) {
    }

    public void stopHere() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Does nothing here; IntelliJ restarts completion on a matching prefix change.
     */
    public void restartCompletionOnPrefixChange(ElementPattern<String> prefixCondition) {
    }

    public void restartCompletionOnAnyPrefixChange() {
    }

    /**
     * Runs no other contributor here, unlike IntelliJ, which feeds their results to the consumer.
     */
    public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean stop) {
    }

    public LinkedHashSet<CompletionResult> runRemainingContributors(CompletionParameters parameters, boolean stop) {
        return new LinkedHashSet<>();
    }

    public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer) {
        runRemainingContributors(parameters, consumer, true);
    }

    public CompletionResultSet caseInsensitive() {
        return withPrefixMatcher(new CamelHumpMatcher(getPrefixMatcher().getPrefix(), false));
    }

    public void restartCompletionWhenNothingMatches() {
    }
}
