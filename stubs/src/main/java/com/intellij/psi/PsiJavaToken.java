// Stand-in for IntelliJ IDEA: a token in Java PSI.
package com.intellij.psi;

public interface PsiJavaToken extends PsiElement {

    com.intellij.psi.tree.IElementType getTokenType();
}
