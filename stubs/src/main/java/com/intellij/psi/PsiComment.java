// Stand-in for IntelliJ IDEA: a comment in PSI.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
