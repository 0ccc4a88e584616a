// Stand-in for IntelliJ IDEA: decides whether completion auto-popup is skipped at a position.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

public abstract class CompletionConfidence {
    public ThreeState shouldSkipAutopopup(PsiElement contextElement, PsiFile psiFile, int offset) {
        return ThreeState.UNSURE;
    }
}
