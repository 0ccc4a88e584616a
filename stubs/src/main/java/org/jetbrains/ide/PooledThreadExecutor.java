// Stand-in for IntelliJ IDEA: the application's pooled-thread executor.
package org.jetbrains.ide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PooledThreadExecutor {
    public static final ExecutorService INSTANCE = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "pooled");
        thread.setDaemon(true);
        return thread;
    });
}
