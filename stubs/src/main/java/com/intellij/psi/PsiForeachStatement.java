// Stand-in for IntelliJ IDEA: a "for each" statement in Java PSI.
package com.intellij.psi;

public interface PsiForeachStatement extends PsiElement {
    PsiElement getBody();
}
