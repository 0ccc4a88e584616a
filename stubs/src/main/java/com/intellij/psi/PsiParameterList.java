// Stand-in for IntelliJ IDEA: a parameter list in Java PSI.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
    PsiParameter[] getParameters();
}
