// Stand-in for IntelliJ IDEA: the status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface StatusBar {
    JComponent getComponent();

    void updateWidget(String id);

    final class Anchors {
        public static String after(String id) {
            return "after " + id;
        }
    }

    default void addWidget(StatusBarWidget widget, String anchor, Disposable parent) {
        widget.install(this);
    }

    /**
     * Does nothing; IntelliJ takes the widget off the bar.
     */
    default void removeWidget(String id) {
    }
}
