// Stand-in for IntelliJ IDEA: an action inside a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
    public NotificationAction(String text) {
        super(text);
    }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
            }
        };
    }

    /**
     * Does nothing here, while IntelliJ forwards to the two-argument form.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
