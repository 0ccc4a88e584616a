// Stand-in for IntelliJ IDEA: a listener of pop-ups.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
    default void onClosed(LightweightWindowEvent event) {
    }
}
