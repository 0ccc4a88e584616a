// Stand-in for IntelliJ IDEA: the runner of tasks under progress (nothing is ever cancelled here).
package com.intellij.openapi.progress;

public class ProgressManager {
    public static void checkCanceled() {
    }
}
