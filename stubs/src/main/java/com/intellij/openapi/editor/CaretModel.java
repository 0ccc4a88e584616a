// Stand-in for IntelliJ IDEA: an editor's caret.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);
}
