// Stand-in for IntelliJ IDEA: a Java element that has modifiers.
package com.intellij.psi;

public interface PsiModifierListOwner extends PsiElement {
    PsiModifierList getModifierList();
}
