// Stand-in for IntelliJ IDEA: an icon shown in the editor's gutter.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
    public abstract Icon getIcon();

    public AnAction getClickAction() {
        return null;
    }

    public boolean isNavigateAction() {
        return false;
    }

    public String getTooltipText() {
        return null;
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
