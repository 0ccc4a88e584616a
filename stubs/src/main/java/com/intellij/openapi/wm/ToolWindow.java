// Stand-in for IntelliJ IDEA: a tool window.
package com.intellij.openapi.wm;

import javax.swing.JComponent;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;

public interface ToolWindow {
    String getId();

    ContentManager getContentManager();

    void show(Runnable runnable);

    void activate(Runnable runnable);

    boolean isVisible();

    ToolWindowType getType();

    void setType(ToolWindowType type, Runnable runnable);

    void setIcon(Icon icon);

    /**
     * Null here; IntelliJ gives the tool window's component.
     */
    default JComponent getComponent() {
        return null;
    }

    com.intellij.openapi.util.Key<Boolean> SHOW_CONTENT_ICON = new com.intellij.openapi.util.Key<>("ContentIcon");
}
