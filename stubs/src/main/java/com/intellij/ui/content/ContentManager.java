// Stand-in for IntelliJ IDEA: the tabs of a tool window.
package com.intellij.ui.content;

public interface ContentManager {
    void addContent(Content content);

    void removeContent(Content content, boolean dispose);

    Content[] getContents();

    Content findContent(String displayName);

    void setSelectedContent(Content content);

    /**
     * Drops the focus flags by default, unlike IntelliJ.
     */
    default void setSelectedContent(Content content, boolean requestFocus, boolean forcedFocus) {
        setSelectedContent(content);
    }

    Content getSelectedContent();

    void addContentManagerListener(ContentManagerListener listener);

    default ContentFactory getFactory() {
        return ContentFactory.SERVICE.getInstance();
    }
}
