/*
 * Records a try statement as its keyword element plus the catch clauses appended in order through
 * addCatchStatement.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedTryStatement extends AbstractSanitizedElement {
  private final SanitizedKeyword tryKeyword;
  private List<SanitizedCatchStatement> catchStatements = new ArrayList<>();

  public SanitizedTryStatement(SanitizedKeyword tryKeyword) {
    this.tryKeyword = tryKeyword;
  }

  public SanitizedKeyword getTryKeyword() {
    return tryKeyword;
  }

  public void addCatchStatement(SanitizedCatchStatement catchStatement) {
    catchStatements.add(catchStatement);
  }

  public List<SanitizedCatchStatement> getCatchStatements() {
    return catchStatements;
  }

  @Override
  public String toString() {
    // Prints only the catch clauses, and the keyword element does not appear in this string.
    return "SanitizedTryStatement{" + "catchStatements=" + catchStatements + '}';
  }
}
