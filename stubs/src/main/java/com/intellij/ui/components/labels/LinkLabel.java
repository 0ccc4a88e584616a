// Stand-in for IntelliJ IDEA: a clickable link label.
package com.intellij.ui.components.labels;

import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
    public void setListener(LinkListener<T> listener, T linkData) {
    }
}
