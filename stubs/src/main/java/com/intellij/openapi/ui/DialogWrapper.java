// Stand-in for IntelliJ IDEA: the base of dialogs (show() prints the dialog instead of opening it).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JRootPane;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    // Holds the dialog's panel, so its components find a root pane as in a real window.
    private final JRootPane rootPane = new JRootPane();
    private String title;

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
        System.out.println("[dialog] " + (title != null ? title : getClass().getSimpleName()));
    }

    public void close(int exitCode, boolean isOk) {
    }

    public void doCancelAction() {
    }

    public enum IdeModalityType {
        IDE, PROJECT, MODELESS
    }

    public static final int CANCEL_EXIT_CODE = 1;

    protected DialogWrapper(Project project, boolean canBeParent) {
        this(project, canBeParent, IdeModalityType.IDE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected String getHelpId() {
        return null;
    }

    protected String getDimensionServiceKey() {
        return null;
    }

    public JComponent getPreferredFocusedComponent() {
        return null;
    }
}
