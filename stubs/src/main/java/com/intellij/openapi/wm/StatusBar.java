// Stand-in for IntelliJ IDEA: the status bar.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface StatusBar {
    JComponent getComponent();
}
