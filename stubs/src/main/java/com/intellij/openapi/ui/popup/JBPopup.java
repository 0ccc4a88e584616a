// Stand-in for IntelliJ IDEA: a pop-up window.
package com.intellij.openapi.ui.popup;

import java.awt.Component;

public interface JBPopup {
    boolean isVisible();

    void showUnderneathOf(Component component);

    void cancel();
}
