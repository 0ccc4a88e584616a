// Stand-in for IntelliJ IDEA: a visitor walking a PSI tree.
package com.intellij.psi;

public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor {
    @Override
    public void visitElement(PsiElement element) {
        if (element != null) { // mocked PSI may have no containing file
            element.acceptChildren(this);
        }
    }
}
