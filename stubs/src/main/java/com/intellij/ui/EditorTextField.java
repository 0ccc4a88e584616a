// Stand-in for IntelliJ IDEA: a text field with an editor.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

public class EditorTextField extends JPanel {
    private final Document document;

    public EditorTextField(Document document, Project project, FileType fileType, boolean isViewer, boolean oneLineMode) {
        this.document = document;
    }

    /**
     * Returns null in this stub, whereas IntelliJ creates the field's editor.
     */
    protected EditorEx createEditor() {
        return null;
    }

    public Document getDocument() {
        return document;
    }

    public String getText() {
        return document.getText();
    }

    public void ensureWillComputePreferredSize() {
    }

    public void setHorizontalSizeReferent(java.awt.Component referent) {
    }

    public javax.swing.JComponent getComponent() {
        return this;
    }
}
