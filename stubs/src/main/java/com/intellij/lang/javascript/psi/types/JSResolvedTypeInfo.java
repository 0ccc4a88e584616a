// Stand-in for IntelliJ IDEA: what a type resolves to.
package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.PsiElement;
import java.util.Collection;

public interface JSResolvedTypeInfo {
    Collection<PsiElement> getDeclarations();
}
