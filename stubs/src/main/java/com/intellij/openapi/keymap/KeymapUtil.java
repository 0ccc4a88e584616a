// Stand-in for IntelliJ IDEA: keyboard shortcut helpers (no shortcuts are bound here).
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.AnAction;

public class KeymapUtil {
    public static String getFirstKeyboardShortcutText(String actionId) {
        return "";
    }

    public static String getFirstKeyboardShortcutText(AnAction action) {
        return "";
    }

    public static String getKeyText(int keyCode) {
        return java.awt.event.KeyEvent.getKeyText(keyCode);
    }
}
