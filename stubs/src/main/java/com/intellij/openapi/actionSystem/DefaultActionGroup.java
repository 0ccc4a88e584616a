// Stand-in for IntelliJ IDEA: a group of actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends AnAction {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() {
    }

    /**
     * The popup flag is ignored, while IntelliJ keeps it.
     */
    public DefaultActionGroup(String text, boolean popup) {
        super(text);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }

    public void add(AnAction action) {
        children.add(action);
    }

    public void addSeparator() {
        children.add(new Separator());
    }

    public AnAction[] getChildActionsOrStubs() {
        return children.toArray(new AnAction[0]);
    }
}
