// Stand-in for IntelliJ IDEA: the message dialogs (printed to standard output).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

public class Messages {
    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        System.out.println("[dialog] " + title + ": " + message);
    }

    public static void showErrorDialog(String message, String title) {
        System.out.println("[error dialog] " + title + ": " + message);
    }
}
