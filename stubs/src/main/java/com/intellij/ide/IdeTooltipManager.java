// Stand-in for IntelliJ IDEA: shows tooltips.
package com.intellij.ide;

import com.intellij.ui.HintHint;

import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;

public class IdeTooltipManager {
    private static final IdeTooltipManager INSTANCE = new IdeTooltipManager();

    public static IdeTooltipManager getInstance() {
        return INSTANCE;
    }

    public static JEditorPane initPane(String text, HintHint hintHint, JLayeredPane layeredPane) {
        return new JEditorPane("text/html", text);
    }

    /**
     * Shows nothing here; the tooltip is just returned.
     */
    public IdeTooltip show(IdeTooltip tooltip, boolean now) {
        return tooltip;
    }
}
