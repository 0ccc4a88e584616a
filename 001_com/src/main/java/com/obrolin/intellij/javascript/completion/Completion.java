/*
 * Declares a completion that adds its own entries to a result set with a given sorter and can
 * claim results that other contributors produce.
 */
package com.obrolin.intellij.javascript.completion;

import com.obrolin.intellij.common.model.ICompletion;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;

public interface Completion extends ICompletion {
    void apply(CompletionResultSet resultSet, CompletionSorter completionSorter);
    /**
     * Returning true tells the contributor that this completion has handled the other
     * contributor's result, so that result is dropped and no later completion sees it.
     */
    boolean override(CompletionResult completionResult);
}
