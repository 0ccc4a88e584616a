// Stand-in for IntelliJ IDEA: a read action run in the background unless it expires first.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.project.Project;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class NonBlockingReadAction<T> {
    private final Callable<T> computation;
    private BooleanSupplier expireCondition = () -> false;

    NonBlockingReadAction(Callable<T> computation) {
        this.computation = computation;
    }

    /**
     * Does not wait for indexing to finish, unlike IntelliJ.
     */
    public NonBlockingReadAction<T> inSmartMode(Project project) {
        return this;
    }

    public NonBlockingReadAction<T> expireWhen(BooleanSupplier condition) {
        expireCondition = condition;
        return this;
    }

    // Runs the computation on the executor; an expired action ends with a CancellationException.
    public CancellablePromise<T> submit(Executor executor) {
        CompletableFuture<T> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                // Expiry is checked once before the run, while IntelliJ also cancels an action
                // that is already running.
                if (expireCondition.getAsBoolean()) throw new java.util.concurrent.CancellationException("expired");
                future.complete(ApplicationManager.getApplication().runReadAction((Computable<T>) () -> {
                    try {
                        return computation.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return new CancellablePromise<>(future);
    }
}
