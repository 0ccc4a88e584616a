// Stand-in for IntelliJ IDEA: an expression statement in Java PSI.
package com.intellij.psi;

public interface PsiExpressionStatement extends PsiStatement {
    PsiExpression getExpression();
}
