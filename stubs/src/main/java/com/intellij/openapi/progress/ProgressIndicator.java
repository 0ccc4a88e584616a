// Stand-in for IntelliJ IDEA: the progress of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
}
