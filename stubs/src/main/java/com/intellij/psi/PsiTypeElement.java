// Stand-in for IntelliJ IDEA: a written type in Java PSI.
package com.intellij.psi;

public interface PsiTypeElement extends PsiElement {
    PsiType getType();
}
