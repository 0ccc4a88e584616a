// Stand-in for IntelliJ IDEA: an editor over a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface Editor {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    JComponent getComponent();

    boolean isDisposed();
}
