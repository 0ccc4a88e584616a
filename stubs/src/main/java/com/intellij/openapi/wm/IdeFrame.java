// Stand-in for IntelliJ IDEA: a project's main window.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface IdeFrame {
    JComponent getComponent();
}
