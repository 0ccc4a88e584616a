package com.obrolin.intellij.common.ui;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Implement on your own if you want to add your own content to the Obrolin pane
 */
public interface ObrolinToolWindowContentProvider {
    /**
     * Providers registered under this extension point are created by
     * ObrolinToolWindowFactory.createToolWindowContent, each through safeCreation, after the
     * Welcome tab is added.
     */
    ExtensionPointName<ObrolinToolWindowContentProvider> EP_NAME = ExtensionPointName.create("com.obrolin.csp.intellij.toolWindowContentProvider");

    /**
     * Calls {@link #createToolWindowContent}, logging a warning instead of propagating anything it throws.
     */
    default void safeCreation(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        try {
            createToolWindowContent(project, toolWindow);
        } catch (Throwable t) {
            // Catching Throwable also catches errors, so a failing provider neither stops later
            // providers nor aborts building the Obrolin pane.
            ObrolinUtils.LOG.warn("Failed to create " + getClass().getSimpleName() + " tool window", t);
        }
    }

    void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow);
}
