// Stand-in for IntelliJ IDEA: a "while" statement in Java PSI.
package com.intellij.psi;

public interface PsiWhileStatement extends PsiElement {

    PsiExpression getCondition();
}
