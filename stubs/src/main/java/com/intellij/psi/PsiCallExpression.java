// Stand-in for IntelliJ IDEA: a call in Java PSI.
package com.intellij.psi;

public interface PsiCallExpression extends PsiExpression, PsiCall {
    PsiExpressionList getArgumentList();
}
