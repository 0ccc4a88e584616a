// Stand-in for IntelliJ IDEA: a reference with several targets.
package com.intellij.psi;

public interface PsiPolyVariantReference extends PsiReference {
    ResolveResult[] multiResolve(boolean incompleteCode);
}
