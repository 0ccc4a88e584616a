// Stand-in for IntelliJ IDEA: a syntax error in PSI.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
    String getErrorDescription();
}
