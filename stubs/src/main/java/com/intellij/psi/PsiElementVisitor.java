// Stand-in for IntelliJ IDEA: a visitor of PSI elements.
package com.intellij.psi;

public abstract class PsiElementVisitor {
    public void visitElement(PsiElement element) {
    }
}
