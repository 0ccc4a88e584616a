// Stand-in for IntelliJ IDEA: a call in Java PSI.
package com.intellij.psi;

public interface PsiCall extends PsiElement {
    PsiExpressionList getArgumentList();

    PsiMethod resolveMethod();
}
