// Stand-in for IntelliJ IDEA: builds a simple dialog (show() prints it and answers cancel).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

public class DialogBuilder {
    private String title;

    public DialogBuilder(Project project) {
    }

    public void setDimensionServiceKey(String key) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCenterPanel(JComponent panel) {
    }

    public void removeAllActions() {
    }

    public void addOkAction() {
    }

    public void addCancelAction() {
    }

    public int show() {
        System.out.println("[dialog] " + title);
        return DialogWrapper.CANCEL_EXIT_CODE;
    }
}
