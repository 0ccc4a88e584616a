// Stand-in for IntelliJ IDEA: a task run under progress.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    private final Project project;
    private final String title;

    protected Task(Project project, String title) {
        this.project = project;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onCancel() {
    }

    /**
     * Does nothing here; IntelliJ's default logs the error.
     */
    public void onThrowable(Throwable error) {
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) {
            super(project, title);
        }
    }
}
