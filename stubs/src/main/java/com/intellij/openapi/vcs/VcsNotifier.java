// Stand-in for IntelliJ IDEA: version control notifications, printed.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

/**
 * Prints to standard output instead of showing IDE notifications.
 */
public class VcsNotifier {
    public static VcsNotifier getInstance(Project project) {
        return new VcsNotifier();
    }

    public void notifyInfo(String title, String message) {
        System.out.println("[notification] " + title + ": " + message);
    }

    public void notifyError(String title, String message) {
        System.out.println("[error notification] " + title + ": " + message);
    }
}
