// Stand-in for IntelliJ IDEA: the pool of logged IDE errors (always empty here).
package com.intellij.diagnostic;

import java.util.ArrayList;
import java.util.List;

public class MessagePool {
    private static final MessagePool INSTANCE = new MessagePool();

    public static MessagePool getInstance() {
        return INSTANCE;
    }

    public List<AbstractMessage> getFatalErrors(boolean includeReadMessages, boolean includeSubmittedMessages) {
        return new ArrayList<>();
    }

    public void addListener(MessagePoolListener listener) {
    }

    public void removeListener(MessagePoolListener listener) {
    }
}
