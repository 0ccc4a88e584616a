// Stand-in for IntelliJ IDEA: the hint manager.
package com.intellij.codeInsight.hint;

public class HintManagerImpl {
    private static final HintManagerImpl INSTANCE = new HintManagerImpl();

    public static HintManagerImpl getInstanceImpl() {
        return INSTANCE;
    }

    /**
     * Does nothing here; no hint is shown.
     */
    public void showInformationHint(com.intellij.openapi.editor.Editor editor, javax.swing.JComponent component) {
    }
}
