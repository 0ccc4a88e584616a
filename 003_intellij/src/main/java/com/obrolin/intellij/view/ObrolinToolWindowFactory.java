/*
 * Builds the tool window's tabs from per-project views taken from the service manager. Each
 * project therefore has one search view and one related view, reused each time the content is
 * created.
 */
package com.obrolin.intellij.view;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the "ObrolinView" tool window: the search results first, then the related code.
 */
public class ObrolinToolWindowFactory implements ToolWindowFactory {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        ContentManager contentManager = toolWindow.getContentManager();
        // Adding order sets tab order, so Search comes first. The false flag makes both tabs not
        // lockable.
        contentManager.addContent(contentFactory.createContent(ObrolinCodeFragmentView.getInstance(project), "Search", false));
        contentManager.addContent(contentFactory.createContent(ObrolinRelatedView.getInstance(project), "Related", false));
    }
}
