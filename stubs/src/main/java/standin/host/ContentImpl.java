// Stand-in for IntelliJ IDEA: tool window tabs and their manager.
package standin.host;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every added tab goes into the manager's one BorderLayout panel, and the first tab added becomes
 * selected. removeContent ignores its dispose flag and keeps the selection even on the removed
 * tab, where the IDE disposes the content when asked and moves the selection. createContent drops
 * the lockable flag.
 */
class ContentImpl implements Content {
    private final JComponent component;
    private final String displayName;
    private ContentManager manager;

    ContentImpl(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ContentManager getManager() {
        return manager;
    }

    static class Factory implements ContentFactory {
        @Override
        public Content createContent(JComponent component, String displayName, boolean isLockable) {
            return new ContentImpl(component, displayName);
        }
    }

    /** Tabs sit in one panel, so each added component has a parent, as in the IDE. */
    static class Manager implements ContentManager {
        final JPanel panel = new JPanel(new BorderLayout());
        private final List<Content> contents = new CopyOnWriteArrayList<>();
        private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
        private Content selected;

        @Override
        public void addContent(Content content) {
            ((ContentImpl) content).manager = this;
            contents.add(content);
            panel.add(content.getComponent());
            listeners.forEach(l -> l.contentAdded(new ContentManagerEvent(this, content, ContentManagerEvent.ContentOperation.add)));
            if (selected == null) {
                setSelectedContent(content);
            }
        }

        @Override
        public void removeContent(Content content, boolean dispose) {
            contents.remove(content);
            panel.remove(content.getComponent());
            listeners.forEach(l -> l.contentRemoved(new ContentManagerEvent(this, content, ContentManagerEvent.ContentOperation.remove)));
        }

        @Override
        public Content[] getContents() {
            return contents.toArray(new Content[0]);
        }

        @Override
        public Content findContent(String displayName) {
            return contents.stream().filter(c -> displayName.equals(c.getDisplayName())).findFirst().orElse(null);
        }

        @Override
        public void setSelectedContent(Content content) {
            selected = content;
            listeners.forEach(l -> l.selectionChanged(new ContentManagerEvent(this, content, ContentManagerEvent.ContentOperation.add)));
        }

        @Override
        public Content getSelectedContent() {
            return selected;
        }

        @Override
        public void addContentManagerListener(ContentManagerListener listener) {
            listeners.add(listener);
        }
    }
}
