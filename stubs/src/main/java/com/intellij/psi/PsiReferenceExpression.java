// Stand-in for IntelliJ IDEA: a reference expression in Java PSI.
package com.intellij.psi;

public interface PsiReferenceExpression extends PsiExpression, PsiJavaCodeReferenceElement {

    default PsiElement getReferenceNameElement() {
        return null;
    }

    PsiExpression getQualifierExpression();
}
