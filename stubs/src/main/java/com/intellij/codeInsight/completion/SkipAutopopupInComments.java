// Stand-in for IntelliJ IDEA: the platform's confidence that skips auto-popup inside comments.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ThreeState;

public class SkipAutopopupInComments extends CompletionConfidence {
    @Override
    public ThreeState shouldSkipAutopopup(PsiElement contextElement, PsiFile psiFile, int offset) {
        return PsiTreeUtil.getParentOfType(contextElement, PsiComment.class, false) != null ? ThreeState.YES : ThreeState.UNSURE;
    }
}
