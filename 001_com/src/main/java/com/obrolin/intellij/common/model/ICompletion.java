/*
 * A scored completion that can render itself for analytics. countPrivateSuggestions counts the
 * entries whose isPrivate is true, giving 0 for an empty list.
 */
package com.obrolin.intellij.common.model;

import java.util.List;

public interface ICompletion {

    String toAnalyticString();
    double getWeightedScore();

    boolean isPrivate();

    static long countPrivateSuggestions(final List<? extends ICompletion> suggestions) {
        return suggestions.stream().filter(ICompletion::isPrivate).count();
    }

}
