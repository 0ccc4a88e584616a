// Stand-in for IntelliJ IDEA: an assignment in Java PSI.
package com.intellij.psi;

public interface PsiAssignmentExpression extends PsiExpression {
    PsiExpression getLExpression();
}
