// Stand-in for IntelliJ IDEA: a keyword in Java PSI.
package com.intellij.psi;

public interface PsiKeyword extends PsiJavaToken {
}
