// Stand-in for IntelliJ IDEA: a parenthesized expression in Java PSI.
package com.intellij.psi;

public interface PsiParenthesizedExpression extends PsiExpression {
    PsiExpression getExpression();
}
