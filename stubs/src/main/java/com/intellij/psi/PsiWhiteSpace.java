// Stand-in for IntelliJ IDEA: white space in PSI.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
