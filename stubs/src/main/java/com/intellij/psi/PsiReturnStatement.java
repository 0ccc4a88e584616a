// Stand-in for IntelliJ IDEA: a "return" statement in Java PSI.
package com.intellij.psi;

public interface PsiReturnStatement extends PsiElement {

    PsiExpression getReturnValue();
}
