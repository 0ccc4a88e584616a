// Stand-in for IntelliJ IDEA: a promise of a background computation's result.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Cannot be cancelled here, unlike the IDE's Future-based CancellablePromise.
 */
public class CancellablePromise<T> {
    private final CompletableFuture<T> future;

    public CancellablePromise(CompletableFuture<T> future) {
        this.future = future;
    }

    public CancellablePromise<T> onSuccess(Consumer<? super T> handler) {
        future.thenAccept(handler);
        return this;
    }

    public CancellablePromise<T> onError(Consumer<? super Throwable> handler) {
        future.whenComplete((value, error) -> {
            if (error != null) handler.accept(error);
        });
        return this;
    }
}
