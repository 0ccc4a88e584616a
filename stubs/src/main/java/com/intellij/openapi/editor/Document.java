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
}
