// Stand-in for IntelliJ IDEA: progress shown in the status bar, printed.
package com.intellij.openapi.progress.util;

public class StatusBarProgress extends ProgressIndicatorBase {
    private volatile boolean running;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setText(String text) {
        System.out.println("[status] " + text);
    }

    public void setFraction(double fraction) {
    }
}
