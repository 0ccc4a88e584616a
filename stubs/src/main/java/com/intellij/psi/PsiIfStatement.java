// Stand-in for IntelliJ IDEA: an "if" statement in Java PSI.
package com.intellij.psi;

public interface PsiIfStatement extends PsiElement {

    PsiExpression getCondition();
}
