// Stand-in for IntelliJ IDEA: how a hint is shown.
package com.intellij.ui;

import java.awt.event.MouseEvent;

public class HintHint {
    public HintHint(MouseEvent e) {
    }

    public HintHint setAwtTooltip(boolean awtTooltip) {
        return this;
    }
}
