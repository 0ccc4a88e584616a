/*
 * Holds a package name, set once by the constructor and read through getName.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedPackage extends AbstractSanitizedElement {
  private final String name;

  public SanitizedPackage(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
