// Stand-in for IntelliJ IDEA: an editor over a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface Editor {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    JComponent getComponent();

    boolean isDisposed();

    /**
     * The selection, markup, scrolling, inlay and settings models are null by default here, while
     * IntelliJ editors supply them.
     */
    default SelectionModel getSelectionModel() {
        return null;
    }

    default MarkupModel getMarkupModel() {
        return null;
    }

    default ScrollingModel getScrollingModel() {
        return null;
    }

    default EditorColorsScheme getColorsScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }

    default JComponent getContentComponent() {
        return getComponent();
    }

    default void addEditorMouseListener(EditorMouseListener listener) {
    }

    default int logicalPositionToOffset(LogicalPosition position) {
        return 0;
    }

    default LogicalPosition offsetToLogicalPosition(int offset) {
        return null;
    }

    default InlayModel getInlayModel() {
        return null;
    }

    default EditorSettings getSettings() {
        return null;
    }

    default void setBorder(javax.swing.border.Border border) {
    }
}
