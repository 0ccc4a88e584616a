// Stand-in for IntelliJ IDEA: a declaration statement in Java PSI.
package com.intellij.psi;

public interface PsiDeclarationStatement extends PsiElement {
    PsiElement[] getDeclaredElements();
}
