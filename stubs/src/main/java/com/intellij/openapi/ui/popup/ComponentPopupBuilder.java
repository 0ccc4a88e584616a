// Stand-in for IntelliJ IDEA: the builder of a pop-up showing a component (shown nowhere here).
package com.intellij.openapi.ui.popup;

import java.awt.Component;

public class ComponentPopupBuilder {
    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup() {
            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public void showUnderneathOf(Component component) {
            }

            @Override
            public void cancel() {
            }
        };
    }
}
