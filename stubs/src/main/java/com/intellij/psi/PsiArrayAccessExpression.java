// Stand-in for IntelliJ IDEA: an array access in Java PSI.
package com.intellij.psi;

public interface PsiArrayAccessExpression extends PsiExpression {
}
