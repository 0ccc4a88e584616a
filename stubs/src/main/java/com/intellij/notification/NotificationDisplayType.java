// Stand-in for IntelliJ IDEA: how a notification group is displayed.
package com.intellij.notification;

public enum NotificationDisplayType {
    NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW
}
