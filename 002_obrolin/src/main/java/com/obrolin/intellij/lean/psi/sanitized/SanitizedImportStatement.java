/*
 * Holds the text of one import and whether it is on demand, that is, a wildcard import.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedImportStatement extends AbstractSanitizedElement {
  private final String statement;
  private final boolean onDemand;

  public SanitizedImportStatement(String statement, boolean onDemand) {
    this.statement = statement;
    this.onDemand = onDemand;
  }

  public String getStatement() {
    return statement;
  }

  public boolean isOnDemand() { return onDemand; }
}
