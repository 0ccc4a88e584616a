/*
 * Single-method interface that gives access to a query's Result object.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.model.Result;

public interface QueryResult {

  Result getResult();
}
