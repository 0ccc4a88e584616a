// Stand-in for IntelliJ IDEA: the progress indicator of the current thread.
package com.intellij.openapi.progress;

public class ProgressIndicatorProvider {
    public static ProgressIndicator getGlobalProgressIndicator() {
        return null;
    }
}
