/*
 * Generic container for a query's completions, together with a Result status, a measurement value
 * and a notify counter. The list constructor derives the status from the list's content, while add
 * and addAll grow the list lazily without touching the status.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.completion.QueryResult;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.IMeasureableResult;
import com.obrolin.intellij.common.model.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Completions<TCompletion extends ICompletion> implements QueryResult, IMeasureableResult {

  List<TCompletion> completions;
  /**
   * Counter checked against 3 by shouldNotify; it stays zero unless passed to a constructor or
   * setNotify.
   */
  int notify;

  private long measurementValue;
  private Result result;

  public Completions(Result result){
    setResult(result);
  }

  public Completions(Result result, int notify) {
    setResult(result);
    this.notify = notify;
  }

  /**
   * A null or empty list gives EMPTY and any element gives SUCCESS; the list is stored as given,
   * not copied.
   */
  public Completions(List<TCompletion> completions) {
    if (null != completions && !completions.isEmpty()) {
      result = Result.SUCCESS;
    }else{
      result = Result.EMPTY;
    }
    this.completions = completions;
  }

  public static <TCompletion extends ICompletion> Completions<TCompletion> empty() {
    return new Completions<>(Result.EMPTY);
  }

  @NotNull
  public List<TCompletion> getCompletions() {
    // Falls back to an immutable empty list, so callers must use add or addAll rather than
    // mutating the returned list when none was stored.
    return null != completions ? completions : Collections.emptyList();
  }

  public boolean hasCompletions() {
    return (null != completions && !completions.isEmpty());
  }

  public boolean shouldNotify() {
    // True from 3 upward: notify 2 gives false, 3 gives true.
    return notify >= 3;
  }

  @Override
  public long getMeasurementValue() {
    return measurementValue;
  }

  @Override
  public void setMeasurementValue(long measurementValue) {
    this.measurementValue = measurementValue;
  }

  @Override
  public Result getResult() {
    return result;
  }

  @Override
  public void setResult(Result result) {
    this.result = result;
  }

  /**
   * Creates the backing list on first use; the status is left as it was, so a Completions built
   * with EMPTY stays EMPTY after adds.
   */
  public void add(@NotNull TCompletion completion) {
    if (null == completions) {
      completions = new ArrayList<>();
    }
    completions.add(completion);
  }

  public void addAll(Completions<TCompletion> completions) {
    if (null == this.completions) {
      this.completions = new ArrayList<>();
    }
    this.completions.addAll(completions.getCompletions());
  }

  public void setNotify(int notify) {
    this.notify = notify;
  }
}
