// Stand-in for IntelliJ IDEA: icons in a row.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class RowIcon implements Icon {
    private final Icon[] icons;

    public RowIcon(Icon... icons) {
        this.icons = icons;
    }

    public Icon getIcon(int index) {
        return icons[index];
    }

    public void setIcon(Icon icon, int index) {
        icons[index] = icon;
    }

    public int getIconCount() {
        return icons.length;
    }

    /**
     * Paints nothing, and sizes stay 16; IntelliJ paints and measures each icon.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
