// Stand-in for IntelliJ IDEA: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaCodeReferenceElement extends PsiElement, PsiPolyVariantReference {
    String getReferenceName();

    String getQualifiedName();

    PsiElement getQualifier();

    PsiType[] getTypeParameters();
}
