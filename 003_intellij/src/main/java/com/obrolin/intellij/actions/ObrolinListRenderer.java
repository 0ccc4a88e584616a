/*
 * Base list cell renderer whose subclasses must supply width recalculation.
 */
package com.obrolin.intellij.actions;

import com.intellij.ui.ColoredListCellRenderer;

public abstract class ObrolinListRenderer extends ColoredListCellRenderer {
    public abstract void recalculateWidth();
}
