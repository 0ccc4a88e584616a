// Stand-in for IntelliJ IDEA: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaCodeReferenceElement extends PsiElement, PsiJavaReference {
    String getReferenceName();

    String getQualifiedName();

    PsiElement getQualifier();

    PsiType[] getTypeParameters();
}
