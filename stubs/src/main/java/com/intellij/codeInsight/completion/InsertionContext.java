// Stand-in for IntelliJ IDEA: the context of inserting a chosen variant.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class InsertionContext {
    private final OffsetMap offsetMap;
    private final char completionChar;
    private final PsiFile file;
    private final Editor editor;

    // The offset map holds the start of the inserted text (START_OFFSET) and its tail (tailOffset).
    public InsertionContext(OffsetMap offsetMap, char completionChar, PsiFile file, Editor editor) {
        this.offsetMap = offsetMap;
        this.completionChar = completionChar;
        this.file = file;
        this.editor = editor;
    }

    public Project getProject() {
        return file == null ? null : file.getProject();
    }

    public Editor getEditor() {
        return editor;
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    public PsiFile getFile() {
        return file;
    }

    public OffsetMap getOffsetMap() {
        return offsetMap;
    }

    public char getCompletionChar() {
        return completionChar;
    }

    public int getStartOffset() {
        return offsetMap.getOffset(CompletionInitializationContext.START_OFFSET);
    }

    public int getTailOffset() {
        return offsetMap.getOffset(OffsetMap.TAIL_OFFSET);
    }

    /**
     * Does nothing in this stub, unlike the platform, which commits the document so the PSI tree
     * reflects the edits.
     */
    public void commitDocument() {
    }
}
