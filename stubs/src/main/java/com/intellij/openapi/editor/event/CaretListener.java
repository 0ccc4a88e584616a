// Stand-in for IntelliJ IDEA: a listener to caret moves.
package com.intellij.openapi.editor.event;

public interface CaretListener {
    void caretPositionChanged(CaretEvent event);

    default void caretAdded(CaretEvent event) {
    }

    default void caretRemoved(CaretEvent event) {
    }
}
