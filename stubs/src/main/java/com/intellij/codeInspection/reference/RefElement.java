// Stand-in for IntelliJ IDEA: a reference graph node of a PSI element.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;

public interface RefElement extends RefEntity {
    PsiElement getPsiElement();
}
