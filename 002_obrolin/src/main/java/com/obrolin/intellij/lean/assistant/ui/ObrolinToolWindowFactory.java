/*
 * Creates the tool window content for a project and ties event subscription and expand/collapse
 * reporting to whether the panel is in the Swing hierarchy. It builds one ObrolinToolWindow,
 * attaches two ancestor listeners to its root panel, adds it as untitled, unlocked content and
 * sets the window to docked. DumbAware lets the factory run while the IDE is indexing.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.requests.SidePanelTogglePayload;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jetbrains.annotations.NotNull;

public class ObrolinToolWindowFactory implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ObrolinToolWindow obrolinToolWindow = new ObrolinToolWindow(toolWindow, project);
        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        JPanel component = obrolinToolWindow.getContent();
        component.addAncestorListener(new AnalyticsEventsListener());
        // Subscription happens in ancestorAdded rather than here, so events reach the panel only
        // while it is attached.
        component.addAncestorListener(new ObrolinToolWindowSubscriber(obrolinToolWindow));
        Content content = contentFactory.createContent(component, "", false);
        toolWindow.getContentManager().addContent(content);
        // Sets the window to docked each time content is created; the empty runnable is the
        // callback run after the change.
        toolWindow.setType(ToolWindowType.DOCKED, () -> {});
    }

    // Keeps the tool window subscribed to events only while its component
    // is attached to the Swing tree.
    private class ObrolinToolWindowSubscriber implements AncestorListener {
        private final ObrolinToolWindow toolWindow;

        public ObrolinToolWindowSubscriber(ObrolinToolWindow toolWindow) {
            this.toolWindow = toolWindow;
        }

        @Override
        public void ancestorAdded(AncestorEvent event) {
            this.toolWindow.subscribeToEvents();
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            this.toolWindow.unsubscribeFromEvents();
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {}
    }

    /**
     * Ignores the first ancestorAdded and reports EXPAND on each later one; every removal reports
     * COLLAPSE. So the first appearance sends nothing, while the first hide already sends a
     * collapse.
     */
    private class AnalyticsEventsListener implements AncestorListener {
        private boolean initialized = false;

        @Override
        public void ancestorAdded(AncestorEvent ancestorEvent) {
            if(initialized == false) {
                initialized = true;
                return;
            }

            AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.EXPAND);
        }

        @Override
        public void ancestorRemoved(AncestorEvent ancestorEvent) {
            AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.COLLAPSE);
        }

        @Override
        public void ancestorMoved(AncestorEvent ancestorEvent) {}
    }

}
