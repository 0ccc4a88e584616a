// Stand-in for IntelliJ IDEA: a resource variable in Java PSI.
package com.intellij.psi;

public interface PsiResourceVariable extends PsiLocalVariable, PsiResourceListElement {
}
