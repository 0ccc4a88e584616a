// Stand-in for IntelliJ IDEA: receives the declarations met in a scope walk.
package com.intellij.psi.scope;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

public interface PsiScopeProcessor {
    boolean execute(PsiElement element, ResolveState state);
}
