// Stand-in for IntelliJ IDEA: the application's shared executors.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AppExecutorUtil {
    private static final ScheduledExecutorService SCHEDULED = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AppScheduledExecutor");
        t.setDaemon(true);
        return t;
    });

    /**
     * A fresh fixed daemon pool here; IntelliJ bounds tasks on its shared pool.
     */
    public static java.util.concurrent.ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
        return Executors.newFixedThreadPool(maxThreads, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULED;
    }
}
