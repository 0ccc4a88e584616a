// Stand-in for IntelliJ IDEA: a statement in Java PSI.
package com.intellij.psi;

public interface PsiStatement extends PsiElement {
}
