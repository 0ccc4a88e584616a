// Stand-in for IntelliJ IDEA: walks the scopes around a position, offering each enclosing element's children.
package com.intellij.psi.scope.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

public class PsiScopesUtil {
    public static boolean treeWalkUp(PsiScopeProcessor processor, PsiElement entrance, PsiElement maxScope) {
        for (PsiElement scope = entrance == null ? null : entrance.getParent(); scope != null && scope != maxScope; scope = scope.getParent()) {
            for (PsiElement child = scope.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!processor.execute(child, ResolveState.initial())) return false;
            }
        }
        return true;
    }
}
