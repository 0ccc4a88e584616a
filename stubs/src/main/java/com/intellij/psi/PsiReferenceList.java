// Stand-in for IntelliJ IDEA: a list of type references (extends, implements, throws) in Java PSI.
package com.intellij.psi;

public interface PsiReferenceList extends PsiElement {
    PsiClassType[] getReferencedTypes();
}
