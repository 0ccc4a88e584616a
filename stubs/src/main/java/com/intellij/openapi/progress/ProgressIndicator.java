// Stand-in for IntelliJ IDEA: the progress of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {

    default void setText(String text) {
    }

    default void setIndeterminate(boolean indeterminate) {
    }

    default boolean isCanceled() {
        return false;
    }

    default void cancel() {
    }

    default void checkCanceled() {
        if (isCanceled()) throw new ProcessCanceledException();
    }
}
