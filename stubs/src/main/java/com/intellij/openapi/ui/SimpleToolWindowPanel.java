// Stand-in for IntelliJ IDEA: a tool window panel with a toolbar above its content.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleToolWindowPanel extends JPanel {
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
    }

    public void setToolbar(JComponent toolbar) {
        add(toolbar, BorderLayout.NORTH);
    }
}
