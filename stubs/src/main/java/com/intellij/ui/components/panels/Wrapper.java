// Stand-in for IntelliJ IDEA: a panel wrapping one component.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Wrapper extends JPanel {
    public Wrapper(JComponent wrapped) {
        super(new BorderLayout());
        add(wrapped, BorderLayout.CENTER);
    }
}
