// Stand-in for IntelliJ IDEA: a class type written in source.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiClassType;

public abstract class PsiClassReferenceType extends PsiClassType {

    public com.intellij.psi.PsiJavaCodeReferenceElement getReference() {
        return null;
    }
}
