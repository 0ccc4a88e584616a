// Stand-in for IntelliJ IDEA: a literal in Java PSI.
package com.intellij.psi;

public interface PsiLiteralExpression extends PsiExpression {
    Object getValue();
}
