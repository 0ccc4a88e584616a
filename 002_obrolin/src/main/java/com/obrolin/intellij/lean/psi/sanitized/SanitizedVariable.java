/*
 * Describes a field or local variable by its type, identifier and modifiers, all fixed at
 * construction, with annotations appended afterwards.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedVariable extends AbstractSanitizedElement {
  private final SanitizedType type;
  private final String identifier;
  private final SanitizedModifiersList modifiers;
  /**
   * Starts empty and grows only through addAnnotation, and getAnnotations returns this same list,
   * so additions made after a read still show through it.
   */
  private List<SanitizedAnnotation> annotations = new ArrayList<>();

  public SanitizedVariable(SanitizedType type, String identifier, SanitizedModifiersList modifiers) {
    this.type = type;
    this.identifier = identifier;
    this.modifiers = modifiers;
  }

  public SanitizedType getType() {
    return type;
  }

  public String getIdentifier() {
    return identifier;
  }

  public SanitizedModifiersList getModifiers() {
    return modifiers;
  }

  public void addAnnotation(SanitizedAnnotation annotation) {
    annotations.add(annotation);
  }

  public List<SanitizedAnnotation> getAnnotations() {
    return annotations;
  }

  @Override
  public String toString() {
    // Nests the string form of the type and the full annotation list.
    return "SanitizedVariable{" + "type=" + type + ", identifier='" + identifier + '\'' +
            ", modifiers=" + modifiers + ", annotations=" + annotations + '}';
  }
}
