/*
 * Result holder for an autocomplete query, pairing a Result status and a measurement value with
 * completion and token lists. Those lists have no setters here, so they are filled by
 * deserialization or same-package code.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.IMeasureableResult;
import com.obrolin.intellij.common.model.Result;

import java.util.List;

public class AutoCompleteResults implements IMeasureableResult {

  /**
   * Shared singletons: calling setResult or setMeasurementValue on FAILED or IGNORED changes them
   * for every holder.
   */
  public static final AutoCompleteResults FAILED = new AutoCompleteResults(Result.ERROR);
  public static final AutoCompleteResults IGNORED = new AutoCompleteResults(Result.IGNORED);
  List<AutoComplete> completions;
  List<String> tokens;

  private long measurementValue;
  private Result result;

  public AutoCompleteResults(Result result){
    setResult(result);
  }


  public List<AutoComplete> getCompletions() {
    return completions;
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
}
