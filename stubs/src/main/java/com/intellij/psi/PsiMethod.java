// Stand-in for IntelliJ IDEA: a method in Java PSI.
package com.intellij.psi;

import com.intellij.psi.util.MethodSignature;

public interface PsiMethod extends PsiElement {
    String getName();

    PsiClass getContainingClass();

    boolean isConstructor();

    PsiParameterList getParameterList();

    PsiType getReturnType();

    PsiTypeElement getReturnTypeElement();

    MethodSignature getSignature(PsiSubstitutor substitutor);
}
