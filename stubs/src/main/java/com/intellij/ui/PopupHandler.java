// Stand-in for IntelliJ IDEA: shows an action group as a component's right-click menu.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import java.awt.event.MouseAdapter;
import javax.swing.JComponent;

public abstract class PopupHandler extends MouseAdapter {
    public static void installPopupHandler(JComponent component, DefaultActionGroup group, String place, ActionManager actionManager) {
    }
}
