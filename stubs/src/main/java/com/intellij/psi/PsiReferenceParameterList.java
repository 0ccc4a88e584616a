// Stand-in for IntelliJ IDEA: the type arguments of a reference in Java PSI.
package com.intellij.psi;

public interface PsiReferenceParameterList extends PsiElement {
    PsiTypeElement[] getTypeParameterElements();

    PsiType[] getTypeArguments();
}
