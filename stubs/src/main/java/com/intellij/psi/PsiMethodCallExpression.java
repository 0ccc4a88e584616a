// Stand-in for IntelliJ IDEA: a method call in Java PSI.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiCallExpression {
    PsiReferenceExpression getMethodExpression();

    PsiMethod resolveMethod();
}
