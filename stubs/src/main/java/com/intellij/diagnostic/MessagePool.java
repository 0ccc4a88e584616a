// Stand-in for IntelliJ IDEA: the pool of logged IDE errors; the host adds the uncaught ones.
package com.intellij.diagnostic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagePool {
    private static final MessagePool INSTANCE = new MessagePool();
    private final List<AbstractMessage> errors = new CopyOnWriteArrayList<>();
    private final List<MessagePoolListener> listeners = new CopyOnWriteArrayList<>();

    public static MessagePool getInstance() {
        return INSTANCE;
    }

    /**
     * Both flags are ignored here, so every pooled error is returned, read or submitted alike,
     * unlike IntelliJ, which filters by them.
     */
    public List<AbstractMessage> getFatalErrors(boolean includeReadMessages, boolean includeSubmittedMessages) {
        return new ArrayList<>(errors);
    }

    public void addListener(MessagePoolListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessagePoolListener listener) {
        listeners.remove(listener);
    }

    /** An uncaught error: pooled, and the listeners told. */
    public void addIdeFatalMessage(Throwable throwable) {
        System.out.println("[host] fatal error: " + throwable);
        errors.add(new AbstractMessage() {
            @Override
            public Throwable getThrowable() {
                return throwable;
            }
        });
        listeners.forEach(MessagePoolListener::newEntryAdded);
    }
}
