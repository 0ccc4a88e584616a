// Stand-in for IntelliJ IDEA: an expression in Java PSI.
package com.intellij.psi;

public interface PsiExpression extends PsiElement {
    PsiType getType();
}
