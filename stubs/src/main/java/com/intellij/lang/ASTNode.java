// Stand-in for IntelliJ IDEA: a node of the syntax tree.
package com.intellij.lang;

public interface ASTNode {
    com.intellij.psi.PsiElement getPsi();

    com.intellij.psi.tree.IElementType getElementType();
}
