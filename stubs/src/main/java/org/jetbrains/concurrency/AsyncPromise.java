// Stand-in for IntelliJ IDEA: a result to come, set by its maker.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> implements Promise<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    public void setResult(T result) {
        future.complete(result);
    }

    public boolean setError(Throwable error) {
        return future.completeExceptionally(error);
    }
}
