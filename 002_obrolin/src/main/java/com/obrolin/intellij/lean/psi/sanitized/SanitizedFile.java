/*
 * Collects the parsed content of one source file: an optional package, import statements split
 * into static and non-static lists, and its top-level classes.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedFile {
  /**
   * Stays null until setPackage is called, and a second call replaces the first value.
   */
  private SanitizedPackage sanitizedPackage;
  /**
   * The caller picks which list an import goes into by choosing the matching add method, and
   * nothing here checks the kind.
   */
  private List<SanitizedImportStatement> nonStaticImportStatements = new ArrayList<>();
  private List<SanitizedImportStatement> staticImportStatements = new ArrayList<>();
  private List<SanitizedClass> classes = new ArrayList<>();

  public void setPackage(SanitizedPackage sanitizedPackage) {
    this.sanitizedPackage = sanitizedPackage;
  }

  public SanitizedPackage getPackage() {
    return sanitizedPackage;
  }

  public void addNonStaticImportStatement(SanitizedImportStatement importStatement) {
    nonStaticImportStatements.add(importStatement);
  }

  public void addStaticImportStatement(SanitizedImportStatement importStatement) {
    staticImportStatements.add(importStatement);
  }

  public void addClass(SanitizedClass sanitizedClass) {
    classes.add(sanitizedClass);
  }

  public List<SanitizedClass> getClasses() {
    return classes;
  }
}
