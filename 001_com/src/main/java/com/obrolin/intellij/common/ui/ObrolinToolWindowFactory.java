/*
 * Builds the Obrolin tool window: a docked pane with a Welcome tab, then any tabs from registered
 * content providers, plus listeners that report tab switches and expand/collapse to
 * AssistantBridge as side-panel toggle messages. Static helpers reveal the window or select a
 * named tab. The "once validated" and "once smart" variants defer the reveal until a positive
 * token validation or until indexing ends. Both variants share one static flag, so the automatic
 * reveal happens at most once while this class is loaded. shouldBeAvailable also subscribes to
 * stories-search events so the Snippets tab is revealed when such a search starts.
 */
package com.obrolin.intellij.common.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.auth.TokenValidatedNotifier;
import com.obrolin.intellij.common.requests.SidePanelTogglePayload;
import com.obrolin.intellij.common.search.SearchInitiatedNotifier;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.util.messages.MessageBusConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jetbrains.annotations.NotNull;

public class ObrolinToolWindowFactory implements DumbAware, ToolWindowFactory {
    public static final String TOOL_WINDOW_ID = "Obrolin";
    public static final String ANCESTOR_PROPERTY_NAME = "ancestor";

    /**
     * The text is the tab's display name. findContent matches on it, so a tab is only found if it
     * was created with exactly this name; for example, STORIES only finds a tab titled "Snippets".
     */
    public enum PaneName {
        WELCOME("Welcome"),
        STORIES("Snippets");

        public final String text;

        PaneName(String text) {
            this.text = text;
        }

        @Override
        public final String toString() {
            return text;
        }
    }

    /**
     * Shared by both deferred reveal paths. The first showToolWindowInner call flips it to true,
     * and nothing here resets it, so every later deferred call does nothing.
     */
    private static AtomicBoolean hasWindowBeenShownOnCurrentRun = new AtomicBoolean(false);

    public static boolean showToolWindow(Project project) {
        ToolWindow toolWindow = null;
        // Returns false when no tool window with this id is registered for the project; show(null)
        // passes no completion callback.
        if ((toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)) != null) {
            toolWindow.show(null);
            return true;
        }
        return false;
    }

    public static boolean showToolWindowContent(Project project, PaneName pane) {
        ToolWindow toolWindow = null;
        Content content = null;
        // Both the window and a tab with the pane's display name must exist; the two true flags
        // ask for focus on the selected tab.
        if ((toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)) != null &&
                (content = toolWindow.getContentManager().findContent(pane.toString())) != null) {
            toolWindow.getContentManager().setSelectedContent(content, true, true);
            return true;
        }
        return false;
    }

    public static void showToolWindowOnceValidated(Project project) {
        showToolWindowOnceValidated(project, null);
    }

    public static void showToolWindowOnceValidated(Project project, PaneName pane) {
        // Connecting with the project as parent disposable ties the subscription's lifetime to the
        // project.
        final MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect(project);
        connection.subscribe(TokenValidatedNotifier.TOKEN_VALIDATED_TOPIC, validated -> {
            if (validated) {
                // ModalityState.any() lets the reveal run even while a modal dialog is open.
                ApplicationManager.getApplication().invokeLater(() -> showToolWindowInner(project, pane, hasWindowBeenShownOnCurrentRun), ModalityState.any());
                // The subscription ends after a positive validation, or when the project is
                // disposed. A false validation leaves it listening for the next one.
                connection.disconnect();
            }
        });
    }

    public static void showToolWindowOnceSmart(Project project, PaneName pane) {
        // Defers the reveal until the project leaves dumb (indexing) mode, or runs it right away
        // if it is already smart.
        DumbService.getInstance(project).runWhenSmart(() -> showToolWindowInner(project, pane, hasWindowBeenShownOnCurrentRun));
    }

    private static void showToolWindowInner(Project project, PaneName pane, AtomicBoolean hasWindowBeenShown) {
        // compareAndSet lets only the first of several pending callers reveal the window. If the
        // pane's tab is missing, the window is still shown, just without changing the selection.
        if (hasWindowBeenShown.compareAndSet(false, true)) {
            showToolWindow(project);
            if (pane != null) showToolWindowContent(project, pane);
        }
    }

    /**
     * Create the tool window content.
     *
     * @param project    current project
     * @param toolWindow current tool window
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        toolWindow.setType(ToolWindowType.DOCKED, () -> {
        });

        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        final ObrolinWelcomePane welcomePane = new ObrolinWelcomePane(toolWindow, project);
        JPanel content = welcomePane.getContent();
        // Forwards Swing ancestor add/remove events to the welcome pane, telling it when its panel
        // enters or leaves the displayed hierarchy.
        content.addAncestorListener(new ContentNotifierSubscriber(welcomePane));

        Content welcomeContent = contentFactory.createContent(content, PaneName.WELCOME.toString(), false);
        toolWindow.getContentManager().addContent(welcomeContent);
        // Attaches to the welcome component's parent, so it relies on addContent having placed the
        // component in a container; a null parent would throw here.
        ExpandCollapseAnalyticsListener.createAndAddToContent(welcomeContent);

        // Runs after the Welcome tab exists, so provider tabs follow it; each failure is logged
        // and skipped.
        ObrolinToolWindowContentProvider.EP_NAME.getExtensionList().forEach(it -> it.safeCreation(project, toolWindow));

        // Added after all tabs. Its counter ignores the first one or two selection events before
        // it reports tab switches.
        toolWindow.getContentManager().addContentManagerListener(new AnalyticsContentManagerListener());
    }

    /**
     * Always available; when stories are permitted, shows the stories pane whenever a stories search is initiated.
     */
    @Override
    public boolean shouldBeAvailable(@NotNull Project project) {
        // Only when the stories feature is permitted does a stories search reveal the window and
        // select Snippets; the pane is available either way.
        if (ObrolinUtils.isStoriesFeaturePermitted()) {
            final MessageBusConnection connection = project.getMessageBus().connect();
            connection.subscribe(SearchInitiatedNotifier.SEARCH_STORIES_INITIATED, search -> showStoriesPane(project));
        }
        return true;
    }

    private void showStoriesPane(Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            showToolWindow(project);
            showToolWindowContent(project, PaneName.STORIES);
        });
    }

    /**
     * Bridges Swing ancestor events to an INotifiableContent; moves are ignored.
     */
    public static class ContentNotifierSubscriber implements AncestorListener {
        private final INotifiableContent toolWindow;

        public ContentNotifierSubscriber(INotifiableContent toolWindow) {
            this.toolWindow = toolWindow;
        }

        @Override
        public void ancestorAdded(AncestorEvent event) {
            toolWindow.onContentDisplayed();
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            toolWindow.onContentRemoved();
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
        }
    }

    /**
     * Watches the "ancestor" property of the tab's parent container. The first attachment is the
     * initial build and is skipped; each later attachment posts EXPAND and each detachment posts
     * COLLAPSE.
     */
    static class ExpandCollapseAnalyticsListener implements PropertyChangeListener {
        private boolean initialized = false;

        private ExpandCollapseAnalyticsListener() {
        }

        public static void createAndAddToContent(Content content) {
            content.getComponent().getParent().addPropertyChangeListener(
                    ANCESTOR_PROPERTY_NAME,
                    new ExpandCollapseAnalyticsListener()
            );
        }

        /**
         * Trace: the window is built, so this call only sets the flag. Hiding the pane posts
         * COLLAPSE, and reopening it posts EXPAND.
         */
        private void addedToUITree() {
            if (!initialized) {
                initialized = true;
                return;
            }

            AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.EXPAND);
        }

        private void removedFromUITree() {
            AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.COLLAPSE);
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // A null-to-value change means attached and value-to-null means detached; a change
            // from one ancestor to another posts nothing.
            if (e.getOldValue() == null && e.getNewValue() != null) {
                addedToUITree();
            } else if (e.getOldValue() != null && e.getNewValue() == null) {
                removedFromUITree();
            }
        }
    }

    static class AnalyticsContentManagerListener implements ContentManagerListener {
        private int callCounter = 0;

        private AnalyticsContentManagerListener() {
        }

        private int numberOfInitializationCalls() {
            // One tab is expected without stories, or two with the Snippets tab, so that many
            // selection events are treated as setup.
            return ObrolinUtils.isStoriesFeaturePermitted() ? 2 : 1;
        }

        @Override
        public void contentAdded(@NotNull ContentManagerEvent event) {
        }

        @Override
        public void contentRemoved(@NotNull ContentManagerEvent event) {
        }

        @Override
        public void contentRemoveQuery(@NotNull ContentManagerEvent event) {
        }

        @Override
        public void selectionChanged(@NotNull ContentManagerEvent event) {
            // Example with stories permitted: the first and second calls only raise the counter to
            // 2. From the third call on, events are reported, and the counter stays at 2.
            if (callCounter < numberOfInitializationCalls()) {
                callCounter += 1;
                return;
            }

            // Only selections of newly selected content count, and only the two known tab names
            // post a message.
            if (event.getOperation() == ContentManagerEvent.ContentOperation.add) {
                if (PaneName.STORIES.toString().equals(event.getContent().getDisplayName())) {
                    AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.CHANGE_TAB_STORIES);
                } else if (PaneName.WELCOME.toString().equals(event.getContent().getDisplayName())) {
                    AssistantBridge.instance().postSidePanelToggleMessage(SidePanelTogglePayload.Kind.CHANGE_TAB_WELCOME);
                }
            }
        }
    }
}
