// Stand-in for IntelliJ IDEA: a list cell renderer made of styled text fragments.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    private final StringBuilder text = new StringBuilder();

    protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

    /**
     * Ignores the attributes and joins plain text, unlike IntelliJ, which styles each fragment.
     */
    public void append(String fragment, SimpleTextAttributes attributes) {
        text.append(fragment);
        setText(text.toString());
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        text.setLength(0);
        setText("");
        customizeCellRenderer(list, value, index, selected, hasFocus);
        return this;
    }
}
