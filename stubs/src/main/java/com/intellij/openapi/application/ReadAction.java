// Stand-in for IntelliJ IDEA: read-action helpers.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;

public class ReadAction {
    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<T> task) {
        return new NonBlockingReadAction<>(task);
    }
}
