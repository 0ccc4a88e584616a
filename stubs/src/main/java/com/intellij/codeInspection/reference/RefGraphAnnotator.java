// Stand-in for IntelliJ IDEA: a listener of the reference graph as it is built.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;

public abstract class RefGraphAnnotator {
    public void onInitialize(RefElement refElement) {
    }

    public void onMarkReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer) {
    }

    public void onMarkReferenced(PsiElement what, PsiElement from, boolean referencedFromClassInitializer) {
    }
}
