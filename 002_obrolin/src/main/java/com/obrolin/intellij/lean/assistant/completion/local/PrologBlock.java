/*
 * Records a document range of prolog text together with the type names it needs imported, and
 * converts its offsets to editor line numbers.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.openapi.editor.Editor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PrologBlock {

    final int startOffset;
    final int endOffset;
    final String text;
    final Collection<String> prologTypes;

    public PrologBlock(int startOffset, int endOffset, String text, @NotNull Collection<String> prologTypes) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.text = text;
        this.prologTypes = prologTypes;
    }

    /**
     * Converts the stored offset with the editor's document, so the offsets must lie within that
     * document.
     */
    public int getStartLine(Editor editor) {
        return editor.getDocument().getLineNumber(startOffset);
    }

    public int getEndLine(Editor editor) {
        return editor.getDocument().getLineNumber(endOffset);
    }

    /**
     * Returns the same collection passed to the constructor, not a copy.
     */
    @NotNull
    public Collection<String> requiredImportClassNames() {
        return prologTypes;
    }
}
