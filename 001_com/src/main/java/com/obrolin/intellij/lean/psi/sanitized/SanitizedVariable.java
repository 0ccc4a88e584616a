/*
 * Describes a field or local variable by its type, name and modifiers, which are fixed at
 * construction, plus an annotation list that grows through addAnnotation. SanitizedClass and
 * SanitizedMethod keep these in their field and local-variable lists.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedVariable extends AbstractSanitizedElement {

    private final SanitizedType type;
    private final String identifier;
    private final SanitizedModifiersList modifiers;
    /**
     * Starts empty, so getAnnotations never returns null. The getter hands out this live list, so
     * callers can change it directly.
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
        return "SanitizedVariable{" +
               "type=" + type +
               ", identifier='" + identifier + '\'' +
               ", modifiers=" + modifiers +
               ", annotations=" + annotations +
               '}';
    }
}
