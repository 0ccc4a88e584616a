// Stand-in for IntelliJ IDEA: a class in Java PSI.
package com.intellij.psi;

import com.intellij.psi.util.MethodSignatureBackedByPsiMethod;

import java.util.Collection;

/**
 * Unlike IntelliJ's PsiClass, this one does not extend PsiNamedElement.
 */
public interface PsiClass extends PsiModifierListOwner {
    String getName();

    String getQualifiedName();

    PsiModifierList getModifierList();

    PsiTypeParameterList getTypeParameterList();

    PsiClassType[] getExtendsListTypes();

    PsiClassType[] getImplementsListTypes();

    PsiField[] getAllFields();

    PsiMethod[] getConstructors();

    Collection<MethodSignatureBackedByPsiMethod> getVisibleSignatures();

    PsiClass[] getInnerClasses();

    PsiField[] getFields();

    PsiMethod[] getMethods();

    PsiClassInitializer[] getInitializers();

    PsiMethod[] findMethodsByName(String name, boolean checkBases);

    boolean isEnum();

    boolean isInterface();

    boolean isAnnotationType();
}
