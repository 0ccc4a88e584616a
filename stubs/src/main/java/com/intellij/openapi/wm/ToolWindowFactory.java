// Stand-in for IntelliJ IDEA: creates a tool window's content.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);

    default void init(ToolWindow window) {
    }

    default boolean shouldBeAvailable(Project project) {
        return true;
    }
}
