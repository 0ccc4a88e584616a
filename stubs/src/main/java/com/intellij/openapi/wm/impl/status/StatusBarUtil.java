// Stand-in for IntelliJ IDEA: status bar messages, printed.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.project.Project;

public class StatusBarUtil {
    public static void setStatusBarInfo(Project project, String message) {
        System.out.println("[status] " + message);
    }
}
