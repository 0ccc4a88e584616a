// Stand-in for IntelliJ IDEA: an editor's selection.
package com.intellij.openapi.editor;

public interface SelectionModel {
    String getSelectedText();

    default boolean hasSelection() {
        return false;
    }

    default void setSelection(int startOffset, int endOffset) {
    }

    default void copySelectionToClipboard() {
    }
}
