/*
 * Value object for one parameter value, its Type and an optional array of qualified class names it
 * refers to. Equality is content-based, so equal parameters match in hash-based collections.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.lean.xref.Type;

import java.util.Arrays;
import java.util.Objects;

public class Parameter {

  private final String value;
  private final Type type;
  private final String[] usedQualifiedClasses;

  public Parameter(String value, Type type) {
    // Leaves usedQualifiedClasses null; Arrays.equals treats two nulls as equal, and
    // Arrays.hashCode(null) is 0.
    this(value, type, null);
  }

  public Parameter(String value, Type type, String[] usedQualifiedClasses) {
    this.value = value;
    this.type = type;
    this.usedQualifiedClasses = usedQualifiedClasses;
  }

  public String getValue() {
    return value;
  }

  public Type getType() {
    return type;
  }

  /**
   * Returns the stored array itself, so changing its elements alters the results of equals and
   * hashCode.
   */
  public String[] getUsedQualifiedClasses() {
    return usedQualifiedClasses;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Parameter parameter = (Parameter) o;
    // Compares the arrays element by element rather than by identity, matching the Arrays.hashCode
    // term in hashCode.
    return Objects.equals(value, parameter.value) &&
        type.equals(parameter.type) &&
        Arrays.equals(usedQualifiedClasses, parameter.usedQualifiedClasses);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(value, type);
    result = 31 * result + Arrays.hashCode(usedQualifiedClasses);
    return result;
  }

  @Override
  public String toString() {
    return "Parameter{" +
        "value='" + value + '\'' +
        ", type=" + type +
        ", usedQualifiedClasses=" + Arrays.toString(usedQualifiedClasses) +
        '}';
  }
}
