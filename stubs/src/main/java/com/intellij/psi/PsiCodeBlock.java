// Stand-in for IntelliJ IDEA: a code block in Java PSI.
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
}
