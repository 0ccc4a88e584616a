// Stand-in for IntelliJ IDEA: a method in Java PSI.
package com.intellij.psi;

import com.intellij.psi.util.MethodSignature;

public interface PsiMethod extends PsiModifierListOwner, PsiNamedElement {
    String getName();

    PsiClass getContainingClass();

    boolean isConstructor();

    PsiParameterList getParameterList();

    PsiType getReturnType();

    PsiTypeElement getReturnTypeElement();

    MethodSignature getSignature(PsiSubstitutor substitutor);

    PsiReferenceList getThrowsList();

    PsiCodeBlock getBody();

    boolean hasModifierProperty(String name);

    boolean isDeprecated();
}
