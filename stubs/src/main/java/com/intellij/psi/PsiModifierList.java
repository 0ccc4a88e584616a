// Stand-in for IntelliJ IDEA: a modifier list in Java PSI.
package com.intellij.psi;

public interface PsiModifierList extends PsiElement {
    PsiAnnotation[] getAnnotations();

    boolean hasExplicitModifier(String name);
}
