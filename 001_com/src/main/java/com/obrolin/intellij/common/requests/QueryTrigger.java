/*
 * Reasons a query was started, each carrying a readable label.
 */
package com.obrolin.intellij.common.requests;

public enum QueryTrigger {
  MENU_ACTION("Menu action"),
  TOGGLE_ACTION("Toggle action"),
  AUTOCOMPLETE_PROMO_ACTION("Autocomplete promo action"),
  OPEN_SEARCH("Open search"),
  PREDICTION_CLASS_CRITERION_ADDED("Prediction class added"),
  PREDICTION_METHOD_CRITERION_ADDED("Prediction method added"),
  POPULAR_METHOD_ADDED("Popular method added"),
  CRITERION_REMOVED("Criterion removed");

  private final String name;

  QueryTrigger(String name) {
    this.name = name;
  }

  /**
   * Prints the label instead of the constant name, so OPEN_SEARCH prints "Open search"; final
   * keeps constants from overriding it.
   */
  public final String toString() {
    return this.name;
  }
}
