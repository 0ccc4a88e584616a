// Stand-in for IntelliJ IDEA: a caret move.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
    private final Editor editor;

    public CaretEvent(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }

    /**
     * The positions and the caret are null here, while IntelliJ fills them from the caret move.
     */
    public com.intellij.openapi.editor.LogicalPosition getOldPosition() {
        return null;
    }

    public com.intellij.openapi.editor.LogicalPosition getNewPosition() {
        return null;
    }

    public com.intellij.openapi.editor.Caret getCaret() {
        return null;
    }

    public Object getSource() {
        return editor;
    }
}
