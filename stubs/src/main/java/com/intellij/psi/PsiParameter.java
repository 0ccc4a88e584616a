// Stand-in for IntelliJ IDEA: a parameter in Java PSI.
package com.intellij.psi;

public interface PsiParameter extends PsiVariable {

    PsiElement getDeclarationScope();
}
