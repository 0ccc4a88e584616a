/*
 * Holds the qualified name of an annotation, fixed at construction and read back through a getter.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedAnnotation extends AbstractSanitizedElement {
  private final String fullyQualifiedName;

  public SanitizedAnnotation(String fullyQualifiedName) {
    this.fullyQualifiedName = fullyQualifiedName;
  }

  public String getFullyQualifiedName() {
    return fullyQualifiedName;
  }
}
