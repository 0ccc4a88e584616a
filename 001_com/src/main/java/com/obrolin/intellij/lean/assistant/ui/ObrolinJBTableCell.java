/*
 * Contract for a table cell: a display component plus its preferred width and height.
 */
package com.obrolin.intellij.lean.assistant.ui;

import java.awt.Component;

public interface ObrolinJBTableCell {
    int getPreferredWidth();
    int getPreferredHeight();
    Component getComponent();
}
