// Stand-in for IntelliJ IDEA: progress shown in the status bar, printed.
package com.intellij.openapi.progress.util;

public class StatusBarProgress extends ProgressIndicatorBase {
    public void start() {
    }

    public void stop() {
    }

    public void setText(String text) {
        System.out.println("[status] " + text);
    }

    public void setFraction(double fraction) {
    }
}
