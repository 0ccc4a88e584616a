// Stand-in for IntelliJ IDEA: an element read from compiled code.
package com.intellij.psi;

public interface PsiCompiledElement extends PsiElement {
}
