/*
 * Wraps a PSI element so it can be hashed and compared by value when ContextCollector builds its
 * key. Variables compare by type, name and whether they are fields. Any other element falls back
 * to its own equals and hashCode. hashCode and equals follow the same rule, so wrappers that are
 * equal hash alike as long as the elements keep that contract.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.util.ObjectUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class PsiElementInternalWrapper {
    private final PsiElement element;

    PsiElementInternalWrapper(final PsiElement element) {
        this.element = element;
    }

    @NotNull
    private Pair<PsiType, String> toTypeAndName(@NotNull PsiVariable variable) {
        return Pair.create(
                variable.getType(),
                variable.getName()
        );
    }

    /**
     * A field and a local with the same type and name get different hashes through the Boolean
     * term, and equals also keeps them apart.
     */
    private int getHashCodeForVariable(@NotNull PsiVariable variable) {
        Pair<PsiType, String> typeAndName = toTypeAndName(variable);
        boolean isField = variable instanceof PsiField;
        return 31*typeAndName.hashCode() + Boolean.hashCode(isField);
    }

    @Override
    public int hashCode() {
        // A null element hashes to 0, and equals treats two null elements as equal through
        // Objects.equals.
        if (element == null) {
            return 0;
        }
        if (element instanceof PsiVariable) {
            return getHashCodeForVariable(((PsiVariable) element));
        } else {
            return element.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PsiElementInternalWrapper that = (PsiElementInternalWrapper) o;

        // tryCast yields null for non-variables and for a null element, which sends those cases to
        // the plain equality branch.
        PsiVariable myVariable = ObjectUtils.tryCast(element, PsiVariable.class);
        PsiVariable yourVariable = ObjectUtils.tryCast(that.element, PsiVariable.class);

        // variables compare by type, name and field-ness; everything else by identity
        if (myVariable == null || yourVariable == null) {
            return Objects.equals(element, that.element);
        } else {
            boolean myIsField = myVariable instanceof PsiField;
            Pair<PsiType, String> myX = toTypeAndName(myVariable);
            boolean yourIsField = yourVariable instanceof PsiField;
            Pair<PsiType, String> yourX = toTypeAndName(yourVariable);
            return myIsField == yourIsField &&
                    Objects.equals(myX, yourX);
        }
    }
}
