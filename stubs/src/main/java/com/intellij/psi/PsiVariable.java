// Stand-in for IntelliJ IDEA: a variable in Java PSI.
package com.intellij.psi;

public interface PsiVariable extends PsiModifierListOwner, PsiNamedElement {
    String getName();

    PsiType getType();

    PsiIdentifier getNameIdentifier();
}
