// Stand-in for IntelliJ IDEA: where and how completion was invoked.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CompletionParameters {
    private final PsiElement position;
    private final PsiFile originalFile;
    private final CompletionType completionType;
    private final int offset;
    private final int invocationCount;
    private final Editor editor;

    public CompletionParameters(PsiElement position, PsiFile originalFile, CompletionType completionType, int offset, int invocationCount, Editor editor) {
        this.position = position;
        this.originalFile = originalFile;
        this.completionType = completionType;
        this.offset = offset;
        this.invocationCount = invocationCount;
        this.editor = editor;
    }

    public PsiElement getPosition() {
        return position;
    }

    public PsiFile getOriginalFile() {
        return originalFile;
    }

    public CompletionType getCompletionType() {
        return completionType;
    }

    public int getOffset() {
        return offset;
    }

    public int getInvocationCount() {
        return invocationCount;
    }

    // Invocation count 0 is the automatic pop-up.
    public boolean isAutoPopup() {
        return invocationCount == 0;
    }

    public Editor getEditor() {
        return editor;
    }
}
