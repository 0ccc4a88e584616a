// Stand-in for IntelliJ IDEA: read-action helpers.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;

public class ReadAction {
    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<T> task) {
        return new NonBlockingReadAction<>(task);
    }

    public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
        return new NonBlockingReadAction<>(() -> {
            task.run();
            return null;
        });
    }

    public static void run(Runnable action) {
        ApplicationManager.getApplication().runReadAction(action);
    }
}
