// Stand-in for IntelliJ IDEA: the registered actions, by id.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;
import javax.swing.JPanel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public void registerAction(String id, AnAction action) {
        actions.putIfAbsent(id, action);
    }

    public String getId(AnAction action) {
        return actions.entrySet().stream().filter(e -> e.getValue() == action).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * An empty panel that shows none of the group's actions, unlike IntelliJ.
     */
    public ActionToolbar createActionToolbar(String place, DefaultActionGroup group, boolean horizontal) {
        JPanel panel = new JPanel();
        return () -> panel;
    }

    /**
     * The menu is empty too.
     */
    public ActionPopupMenu createActionPopupMenu(String place, DefaultActionGroup group) {
        JPopupMenu menu = new JPopupMenu();
        return () -> menu;
    }
}
