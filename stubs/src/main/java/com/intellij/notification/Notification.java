// Stand-in for IntelliJ IDEA: a notification shown to the user (printed to standard output).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;

import javax.swing.Icon;

public class Notification {
    private final String title;
    private final String content;

    public Notification(String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
    }

    public Notification setIcon(Icon icon) {
        return this;
    }

    public Notification addAction(AnAction action) {
        return this;
    }

    public void notify(Project project) {
        System.out.println("[notification] " + title + ": " + content);
    }

    public Balloon getBalloon() {
        return null;
    }

    public void expire() {
    }
}
