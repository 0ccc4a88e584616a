// Stand-in for IntelliJ IDEA: the argument list of a call in Java PSI.
package com.intellij.psi;

public interface PsiExpressionList extends PsiElement {
    PsiExpression[] getExpressions();

    PsiType[] getExpressionTypes();

    com.intellij.lang.ASTNode getNode();
}
