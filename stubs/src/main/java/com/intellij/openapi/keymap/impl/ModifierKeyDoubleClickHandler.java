// Stand-in for IntelliJ IDEA: binds actions to a double press of a modifier key.
package com.intellij.openapi.keymap.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModifierKeyDoubleClickHandler {
    private static final ModifierKeyDoubleClickHandler INSTANCE = new ModifierKeyDoubleClickHandler();
    private final Map<String, Integer> actions = new ConcurrentHashMap<>();

    public static ModifierKeyDoubleClickHandler getInstance() {
        return INSTANCE;
    }

    public void registerAction(String actionId, int modifierKeyCode, int actionKeyCode, boolean skipIfActionHasShortcut) {
        // Only records and prints the binding and ignores the last two arguments, so no key press
        // runs the action.
        actions.put(actionId, modifierKeyCode);
        System.out.println("[keymap] double " + java.awt.event.KeyEvent.getKeyText(modifierKeyCode) + " -> " + actionId);
    }

    public void unregisterAction(String actionId) {
        actions.remove(actionId);
    }

    public boolean isRegistered(String actionId) {
        return actions.containsKey(actionId);
    }
}
