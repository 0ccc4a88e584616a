/*
 * Wraps a declaration's modifier words as one sanitized element. The list is stored as given,
 * without a copy, so later changes to it show through.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.List;

public class SanitizedModifiersList extends AbstractSanitizedElement {

    private final List<String> modifiers;

    public SanitizedModifiersList(List<String> modifiers) {
        this.modifiers = modifiers;
    }

    public List<String> getModifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return "SanitizedModifiersList{" +
               "modifiers=" + modifiers +
               '}';
    }
}
