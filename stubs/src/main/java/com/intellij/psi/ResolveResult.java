// Stand-in for IntelliJ IDEA: one target of a reference.
package com.intellij.psi;

public interface ResolveResult {
    PsiElement getElement();
}
