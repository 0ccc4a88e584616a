// Stand-in for IntelliJ IDEA: a resource of a try-with-resources in Java PSI.
package com.intellij.psi;

public interface PsiResourceListElement extends PsiElement {
}
