// Stand-in for IntelliJ IDEA: a parameter list in Java PSI.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
    PsiParameter[] getParameters();

    int getParametersCount();

    default int getParameterIndex(PsiParameter parameter) {
        return java.util.Arrays.asList(getParameters()).indexOf(parameter);
    }
}
