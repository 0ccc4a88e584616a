/*
 * Adds a Stories tab to a project's tool window, using a newly created stories pane whose root
 * panel becomes the tab content.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.common.ui.ObrolinToolWindowContentProvider;
import com.obrolin.intellij.common.ui.ObrolinToolWindowFactory;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.utils.ObrolinJavaUtils;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class JavaToolWindowContentProvider implements ObrolinToolWindowContentProvider {
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {

        AnAction openObrolinSearchAction = ActionManager.getInstance().getAction("OpenObrolinSearch");
        // The Stories tab is added only when the feature is permitted, the "OpenObrolinSearch"
        // action is registered and the project has Java modules. Otherwise this provider adds no
        // content.
        if (ObrolinUtils.isStoriesFeaturePermitted() && openObrolinSearchAction != null && ObrolinJavaUtils.hasJavaModules(project)) {

            final ObrolinStoriesPane obrolinStoriesPane = new ObrolinStoriesPane(project);
            final JPanel panelRoot = obrolinStoriesPane.getContentPane();
            // Swing fires ancestor events when the panel is added to or removed from a visible
            // hierarchy, and this subscriber is handed the pane so those events reach it.
            panelRoot.addAncestorListener(new ObrolinToolWindowFactory.ContentNotifierSubscriber(obrolinStoriesPane));
            // The tab takes its title from the STORIES pane name, and the false argument makes the
            // content not lockable.
            Content storiesContent = toolWindow.getContentManager().getFactory().createContent(panelRoot, ObrolinToolWindowFactory.PaneName.STORIES
                    .text, false);
            // SHOW_CONTENT_ICON makes the tool window draw the tab icon that is set next; the same
            // highlight icon is used both on the tab and in the content popup.
            storiesContent.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
            storiesContent.setIcon(ObrolinIcons.STORIES_TAB_HIGHLIGHT);
            storiesContent.setPopupIcon(ObrolinIcons.STORIES_TAB_HIGHLIGHT);
            toolWindow.getContentManager().addContent(storiesContent);
        }
    }
}
