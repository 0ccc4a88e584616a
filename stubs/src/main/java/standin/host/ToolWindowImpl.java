// Stand-in for IntelliJ IDEA: a tool window, its content created by its factory on first show, and the project's tool window manager.
package standin.host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds its tabs through the factory on first content access or show; showing then fires
 * ancestor-added events and prints the contents after queued UI events.
 */
class ToolWindowImpl implements ToolWindow {
    private final String id;
    private final Project project;
    private final ToolWindowFactory factory;
    private final ContentImpl.Manager contentManager = new ContentImpl.Manager();
    private boolean created;
    private boolean visible;

    ToolWindowImpl(String id, Project project, ToolWindowFactory factory) {
        this.id = id;
        this.project = project;
        this.factory = factory;
        factory.init(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ContentManager getContentManager() {
        ensureContent();
        return contentManager;
    }

    void ensureContent() {
        if (!created) {
            created = true;
            factory.createToolWindowContent(project, this);
        }
    }

    @Override
    public void show(Runnable runnable) {
        ensureContent();
        if (!visible) {
            visible = true;
            System.out.println("[host] tool window shown: " + id);
            // the tabs' components are on screen now: their ancestor listeners hear so
            for (Content content : contentManager.getContents()) {
                JComponent component = content.getComponent();
                for (AncestorListener listener : component.getAncestorListeners()) {
                    listener.ancestorAdded(new AncestorEvent(component, AncestorEvent.ANCESTOR_ADDED, component, component.getParent()));
                }
            }
            // printed as a screen shows it a moment later: after the UI events already queued have run
            SwingUtilities.invokeLater(() -> Launcher.printContents(this));
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /** Whether the component is in one of this window's tabs. */
    boolean holds(Component component) {
        return created && SwingUtilities.isDescendingFrom(component, contentManager.panel);
    }

    @Override
    public void activate(Runnable runnable) {
        show(runnable);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public ToolWindowType getType() {
        return ToolWindowType.DOCKED;
    }

    @Override
    public void setType(ToolWindowType type, Runnable runnable) {
        // The type is ignored and only the callback runs, so getType stays DOCKED, unlike
        // IntelliJ, where setType changes the window's type.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void setIcon(Icon icon) {
    }

    static class Manager extends ToolWindowManager {
        final Map<String, ToolWindowImpl> windows = new LinkedHashMap<>();

        @Override
        public ToolWindow getToolWindow(String id) {
            return windows.get(id);
        }
    }
}
