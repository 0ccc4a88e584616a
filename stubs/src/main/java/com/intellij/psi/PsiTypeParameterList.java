// Stand-in for IntelliJ IDEA: a type parameter list in Java PSI.
package com.intellij.psi;

public interface PsiTypeParameterList extends PsiElement {
    PsiTypeParameter[] getTypeParameters();
}
