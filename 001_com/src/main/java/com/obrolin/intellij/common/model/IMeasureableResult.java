/*
 * A mutable holder that pairs a long measurement value with a Result.
 */
package com.obrolin.intellij.common.model;

public interface IMeasureableResult {

  long getMeasurementValue();

  void setMeasurementValue(long measurementValue);

  Result getResult();

  void setResult(Result result);

}
