/*
 * Records a catch clause as its keyword element and the types it catches, both fixed at
 * construction, with a string form for debugging.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.List;

public class SanitizedCatchStatement extends AbstractSanitizedElement {
  private final SanitizedKeyword catchKeyword;
  private final List<SanitizedType> catchedTypes;

  public SanitizedCatchStatement(SanitizedKeyword catchKeyword, List<SanitizedType> catchedTypes) {
    this.catchKeyword = catchKeyword;
    this.catchedTypes = catchedTypes;
  }

  /**
   * Returns the list that was passed to the constructor, not a copy.
   */
  public List<SanitizedType> getCatchedTypes() {
    return catchedTypes;
  }

  @Override
  public String toString() {
    return "SanitizedCatchStatement{" + "catchKeyword=" + catchKeyword + ", catchedTypes=" +
            catchedTypes + '}';
  }
}
