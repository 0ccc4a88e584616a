// Stand-in for IntelliJ IDEA: an annotation in Java PSI.
package com.intellij.psi;

public interface PsiAnnotation extends PsiElement {
    String getQualifiedName();
}
