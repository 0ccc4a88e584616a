// Stand-in for IntelliJ IDEA: icons drawn over each other.
package com.intellij.ui;

import javax.swing.Icon;

public class LayeredIcon extends com.intellij.ui.RowIcon {
    public LayeredIcon(Icon... icons) {
        super(icons);
    }

    public void setLayerEnabled(int layer, boolean enabled) {
    }
}
