// Stand-in for IntelliJ IDEA: a tab of a tool window.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();

    ContentManager getManager();

    default void setIcon(javax.swing.Icon icon) {
    }

    default void setPopupIcon(javax.swing.Icon icon) {
    }

    default <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) {
    }
}
