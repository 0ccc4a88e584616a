// Stand-in for IntelliJ IDEA: a point relative to a component.
package com.intellij.ui.awt;

import java.awt.Point;
import java.awt.Component;
import javax.swing.JComponent;

public class RelativePoint {
    private RelativePoint() {
    }

    public static RelativePoint getNorthEastOf(JComponent component) {
        return new RelativePoint();
    }

    public static RelativePoint getCenterOf(JComponent component) {
        return new RelativePoint();
    }

    public RelativePoint(Component component, Point point) {
    }
}
