// Stand-in for IntelliJ IDEA: a leaf of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;

public abstract class LeafPsiElement implements PsiElement {
}
