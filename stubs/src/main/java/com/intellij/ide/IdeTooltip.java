// Stand-in for IntelliJ IDEA: a tooltip.
package com.intellij.ide;

import com.intellij.openapi.ui.popup.Balloon;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;

public class IdeTooltip {
    public IdeTooltip(Component component, Point point, JComponent tipComponent, Object... identity) {
    }

    /**
     * Both delays are fixed at zero here.
     */
    public int getShowDelay() {
        return 0;
    }

    public int getDismissDelay() {
        return 0;
    }

    public IdeTooltip setLayer(Balloon.Layer layer) {
        return this;
    }
}
