// Stand-in for IntelliJ IDEA: an editor's caret.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    /**
     * Does nothing here, while IntelliJ moves the caret.
     */
    default void moveToLogicalPosition(LogicalPosition position) {
    }

    default void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener) {
    }

    default int getVisualLineStart() {
        return 0;
    }
}
