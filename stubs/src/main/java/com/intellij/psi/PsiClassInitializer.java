// Stand-in for IntelliJ IDEA: a class initializer block in Java PSI.
package com.intellij.psi;

public interface PsiClassInitializer extends PsiElement {
}
