// Stand-in for IntelliJ IDEA: the keymaps.
package com.intellij.openapi.keymap;

public class KeymapManager {
}
