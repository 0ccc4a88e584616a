// Stand-in for IntelliJ IDEA: a block statement in Java PSI.
package com.intellij.psi;

public interface PsiBlockStatement extends PsiElement {
}
