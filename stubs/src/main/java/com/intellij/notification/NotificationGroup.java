// Stand-in for IntelliJ IDEA: a group of notifications.
package com.intellij.notification;

import javax.swing.Icon;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationGroup {
    private static final Map<String, NotificationGroup> REGISTERED = new ConcurrentHashMap<>();

    public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault, String toolWindowId, Icon icon) {
        REGISTERED.putIfAbsent(displayId, this);
    }

    public static NotificationGroup findRegisteredGroup(String displayId) {
        return REGISTERED.get(displayId);
    }

    /**
     * The listener is dropped, unlike IntelliJ, which attaches it.
     */
    public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
        return new Notification(title, content, type);
    }
}
