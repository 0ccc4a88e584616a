/*
 * Supplies an iterable of parsed search query entries for one completion.
 */
package com.obrolin.intellij.common.model;

public interface ICompletionSearchQueryDataProvider {

    Iterable<ICompletionSearchQueryData> getSearchQueryData();

}
