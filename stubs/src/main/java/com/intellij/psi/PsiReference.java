// Stand-in for IntelliJ IDEA: a reference from one element to another.
package com.intellij.psi;

public interface PsiReference {
    PsiElement resolve();

    String getCanonicalText();
}
