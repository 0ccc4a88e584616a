// Stand-in for IntelliJ IDEA: runs requests after a delay, on the Swing thread or a pooled one.
package com.intellij.util;

import com.intellij.openapi.Disposable;

import javax.swing.SwingUtilities;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
    public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private final ThreadToUse threadToUse;
    /**
     * Each Alarm here owns a daemon scheduler thread; IntelliJ's alarms share a pooled executor.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Alarm");
        thread.setDaemon(true);
        return thread;
    });

    public Alarm(ThreadToUse threadToUse) {
        this.threadToUse = threadToUse;
    }

    private final java.util.List<java.util.concurrent.Future<?>> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        this(threadToUse);
        com.intellij.openapi.util.Disposer.register(parentDisposable, this);
    }

    public void addRequest(Runnable request, long delayMillis) {
        requests.removeIf(java.util.concurrent.Future::isDone);
        requests.add(timer.schedule(() -> {
            if (threadToUse == ThreadToUse.SWING_THREAD) {
                SwingUtilities.invokeLater(request);
            } else {
                request.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS));
    }

    @Override
    public void dispose() {
        timer.shutdownNow();
    }

    public int cancelAllRequests() {
        int cancelled = 0;
        for (java.util.concurrent.Future<?> request : requests) {
            if (request.cancel(false)) cancelled++;
        }
        requests.clear();
        return cancelled;
    }

    public Alarm() {
        this(ThreadToUse.SWING_THREAD);
    }
}
