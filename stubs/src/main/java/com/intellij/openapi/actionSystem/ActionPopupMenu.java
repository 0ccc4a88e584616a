// Stand-in for IntelliJ IDEA: a popup menu of actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
    JPopupMenu getComponent();
}
