// Stand-in for IntelliJ IDEA: a notification shown to the user (printed to standard output).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;

import javax.swing.Icon;

public class Notification {
    private final String title;
    private final String content;
    private final java.util.List<AnAction> actions = new java.util.ArrayList<>();
    private boolean expired;
    /** What was shown and not expired, newest last: the host clicks their actions. */
    private static final java.util.List<Notification> SHOWN = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The type is dropped here, unlike IntelliJ, where getType returns it.
     */
    public Notification(String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
    }

    /**
     * The icon is ignored here, while IntelliJ keeps it for display.
     */
    public Notification setIcon(Icon icon) {
        return this;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public void notify(Project project) {
        System.out.println("[notification] " + title + ": " + content);
        actions.forEach(a -> System.out.println("[notification]   action: " + a.getTemplatePresentation().getText()));
        SHOWN.add(this);
    }

    public Balloon getBalloon() {
        return null;
    }

    public java.util.List<AnAction> getActions() {
        return actions;
    }

    public boolean isExpired() {
        return expired;
    }

    public static java.util.List<Notification> shown() {
        return SHOWN;
    }

    public void expire() {
        expired = true;
        SHOWN.remove(this);
    }
}
