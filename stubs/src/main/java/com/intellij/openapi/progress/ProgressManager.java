// Stand-in for IntelliJ IDEA: the runner of tasks under progress (nothing is ever cancelled here).
package com.intellij.openapi.progress;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public static ProgressIndicator getGlobalProgressIndicator() {
        return null;
    }

    /** Runs a background task on a pooled thread; a failure goes to its onThrowable. */
    public void run(Task task) {
        System.out.println("[progress] " + task.getTitle());
        com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                task.run(new EmptyProgressIndicator());
            } catch (Throwable t) {
                task.onThrowable(t);
            }
        });
    }

    public static void checkCanceled() {
    }
}
