// Stand-in for IntelliJ IDEA: the base of dialogs (show() prints the dialog instead of opening it).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JRootPane;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    // Holds the dialog's panel, so its components find a root pane as in a real window.
    private final JRootPane rootPane = new JRootPane();

    protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
    }

    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) rootPane.getContentPane().add(center);
    }

    protected abstract JComponent createCenterPanel();

    protected JComponent createSouthPanel() {
        return null;
    }

    public void setUndecorated(boolean undecorated) {
    }

    public void show() {
        System.out.println("[dialog] " + getClass().getSimpleName());
    }

    public void close(int exitCode, boolean isOk) {
    }

    public void doCancelAction() {
    }

    public enum IdeModalityType {
        IDE, PROJECT, MODELESS
    }
}
