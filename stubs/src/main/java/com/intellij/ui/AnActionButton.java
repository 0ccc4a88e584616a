// Stand-in for IntelliJ IDEA: an action shown as a toolbar button over a component.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnActionButton extends AnAction {
    private JComponent contextComponent;
    private boolean visible = true;

    public AnActionButton(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public void setContextComponent(JComponent contextComponent) {
        this.contextComponent = contextComponent;
    }

    public JComponent getContextComponent() {
        return contextComponent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
