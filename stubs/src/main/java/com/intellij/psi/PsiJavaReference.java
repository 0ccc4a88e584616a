// Stand-in for IntelliJ IDEA: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaReference extends PsiPolyVariantReference {
    JavaResolveResult advancedResolve(boolean incompleteCode);
}
