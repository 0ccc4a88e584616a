// Stand-in for IntelliJ IDEA: an action.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    protected AnAction() {
    }

    protected AnAction(String text) {
        templatePresentation.setText(text);
    }

    /**
     * The description is dropped, while IntelliJ stores it in the presentation.
     */
    protected AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setIcon(icon);
    }

    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {
    }

    public void beforeActionPerformedUpdate(AnActionEvent e) {
        update(e);
    }

    public Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

    public boolean isDumbAware() {
        return false;
    }

    public boolean isDefaultIcon() {
        return true;
    }
}
