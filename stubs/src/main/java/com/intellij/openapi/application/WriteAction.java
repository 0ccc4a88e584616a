// Stand-in for IntelliJ IDEA: runs write actions.
package com.intellij.openapi.application;

public class WriteAction {
    public static void run(Runnable action) {
        ApplicationManager.getApplication().runWriteAction(action);
    }
}
