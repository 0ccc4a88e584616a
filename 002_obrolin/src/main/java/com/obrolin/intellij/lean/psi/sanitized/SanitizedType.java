/*
 * Describes a type by its short name, its qualified name and a flag for primitives, all fixed at
 * construction.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedType extends AbstractSanitizedElement {
  private final String shortName;
  private final String fullyQualifiedName;
  private final boolean primitive;

  public SanitizedType(String name, String fullyQualifiedName, boolean primitive) {
    // The constructor's name argument becomes the short name, so the short name comes first in the
    // argument order, then the qualified one.
    this.shortName = name;
    this.fullyQualifiedName = fullyQualifiedName;
    this.primitive = primitive;
  }

  public String getShortName() {
    return shortName;
  }

  public String getFullyQualifiedName() {
    return fullyQualifiedName;
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public String toString() {
    return "SanitizedType{" + "shortName='" + shortName + '\'' + ", fullyQualifiedName='" +
            fullyQualifiedName + '\'' + ", primitive=" + primitive + '}';
  }
}
