// Stand-in for IntelliJ IDEA: a cast in Java PSI.
package com.intellij.psi;

public interface PsiTypeCastExpression extends PsiExpression {
    PsiTypeElement getCastType();

    PsiExpression getOperand();
}
