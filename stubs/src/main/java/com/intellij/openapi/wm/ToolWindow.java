// Stand-in for IntelliJ IDEA: a tool window.
package com.intellij.openapi.wm;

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
}
