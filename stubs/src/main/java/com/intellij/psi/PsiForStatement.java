// Stand-in for IntelliJ IDEA: a "for" statement in Java PSI.
package com.intellij.psi;

public interface PsiForStatement extends PsiElement {
}
