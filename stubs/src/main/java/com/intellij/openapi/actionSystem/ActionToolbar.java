// Stand-in for IntelliJ IDEA: a toolbar of actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
    JComponent getComponent();
}
