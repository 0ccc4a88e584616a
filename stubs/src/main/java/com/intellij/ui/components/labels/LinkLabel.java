// Stand-in for IntelliJ IDEA: a clickable link label.
package com.intellij.ui.components.labels;

import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
    private LinkListener<T> listener;
    private T linkData;

    public void setListener(LinkListener<T> listener, T linkData) {
        this.listener = listener;
        this.linkData = linkData;
    }

    /** A click on the link. */
    public void doClick() {
        if (listener != null) {
            listener.linkSelected(this, linkData);
        }
    }
}
