/*
 * Keeps a static, thread-safe registry of status listeners and passes each heartbeat result to
 * every listener subscribed at that moment, in subscription order.
 */
package com.obrolin.intellij.common.notifier;

import com.obrolin.intellij.common.utils.ObrolinUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ObrolinAssistantStatus {

    private static final Collection<IObrolinAssistantStatusListener> widgets = new ConcurrentLinkedQueue<>();

    public static void subscribe(IObrolinAssistantStatusListener listener) {
        ObrolinUtils.LOG.debug("subscribe " + listener);
        widgets.add(listener);
    }

    public static void unsubscribe(IObrolinAssistantStatusListener listener) {
        widgets.remove(listener);
    }

    public static void updateHeartbeat(boolean alive) {
        // ConcurrentLinkedQueue iteration is weakly consistent, so listeners can subscribe or
        // unsubscribe during a broadcast without an exception.
        for (IObrolinAssistantStatusListener listener : widgets) {
            ObrolinUtils.LOG.debug("notify " + listener + "=" + alive);
            listener.heartbeat(alive);
        }
    }
}
