// Stand-in for IntelliJ IDEA: a search scope of given PSI elements.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

public class LocalSearchScope extends SearchScope {
    private final PsiElement scope;

    public LocalSearchScope(PsiElement scope) {
        this.scope = scope;
    }
}
