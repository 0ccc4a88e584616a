// Stand-in for IntelliJ IDEA: editor hints, printed.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;
import javax.swing.JComponent;

public class HintManager {
    private static final HintManager INSTANCE = new HintManager();

    public static HintManager getInstance() {
        return INSTANCE;
    }

    public void showInformationHint(Editor editor, JComponent component) {
        // Both methods print here instead of showing a hint.
        System.out.println("[hint] " + component);
    }

    public void showHint(JComponent component, RelativePoint point, int flags, int timeout) {
        System.out.println("[hint] " + component);
    }
}
