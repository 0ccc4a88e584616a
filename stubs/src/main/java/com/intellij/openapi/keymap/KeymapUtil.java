// Stand-in for IntelliJ IDEA: keyboard shortcut helpers (no shortcuts are bound here).
package com.intellij.openapi.keymap;

public class KeymapUtil {
    public static String getFirstKeyboardShortcutText(String actionId) {
        return "";
    }
}
