// Stand-in for IntelliJ IDEA: a balloon pop-up.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

public interface Balloon {
    void show(RelativePoint target, Position preferredPosition);

    void addListener(JBPopupListener listener);

    enum Position {
        below, above, atLeft, atRight
    }

    /**
     * Does nothing here, unlike IntelliJ.
     */
    default void hide() {
    }

    enum Layer {
        normal, top
    }
}
