// Stand-in for IntelliJ IDEA: a lambda in Java PSI.
package com.intellij.psi;

public interface PsiLambdaExpression extends PsiExpression {
    PsiElement getBody();

    PsiType getFunctionalInterfaceType();

    PsiParameterList getParameterList();
}
