// Stand-in for IntelliJ IDEA: makes tool window tabs.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentFactory {
    Content createContent(JComponent component, String displayName, boolean isLockable);

    final class SERVICE {
        public static ContentFactory getInstance() {
            return com.intellij.openapi.application.ApplicationManager.getApplication().getService(ContentFactory.class);
        }
    }
}
