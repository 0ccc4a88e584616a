// Stand-in for IntelliJ IDEA: a reference from one element to another.
package com.intellij.psi;

public interface PsiReference {
    PsiReference[] EMPTY_ARRAY = new PsiReference[0];

    default PsiElement getElement() {
        return null;
    }

    PsiElement resolve();

    String getCanonicalText();

    boolean isReferenceTo(PsiElement element);
}
