// Stand-in for IntelliJ IDEA: a file's text.
package com.intellij.openapi.editor;

public interface Document {
    String getText();

    CharSequence getCharsSequence();

    int getTextLength();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    int getLineCount();

    void insertString(int offset, CharSequence s);

    void deleteString(int startOffset, int endOffset);

    default void setText(CharSequence text) {
        deleteString(0, getTextLength());
        insertString(0, text);
    }

    default long getModificationStamp() {
        return 0;
    }

    /**
     * Leaves the text unchanged here, while IntelliJ replaces the range with s.
     */
    default void replaceString(int startOffset, int endOffset, CharSequence s) {
    }

    default void setReadOnly(boolean readOnly) {
    }

    default String getText(com.intellij.openapi.util.TextRange range) {
        return getText().substring(range.getStartOffset(), range.getEndOffset());
    }
}
