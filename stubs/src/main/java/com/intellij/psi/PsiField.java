// Stand-in for IntelliJ IDEA: a field in Java PSI.
package com.intellij.psi;

public interface PsiField extends PsiVariable {
    PsiField[] EMPTY_ARRAY = new PsiField[0];

    PsiElement addBefore(PsiElement element, PsiElement anchor);

    PsiClass getContainingClass();
}
