// Stand-in for IntelliJ IDEA: the resources of a try-with-resources in Java PSI.
package com.intellij.psi;

public interface PsiResourceList extends PsiElement, Iterable<PsiResourceListElement> {
}
