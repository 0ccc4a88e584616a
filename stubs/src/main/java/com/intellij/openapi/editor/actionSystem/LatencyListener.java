// Stand-in for IntelliJ IDEA: hears typing latency.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.util.messages.Topic;

public interface LatencyListener {
    Topic<LatencyListener> TOPIC = new Topic<>("Typing latency notifications", LatencyListener.class);

    void recordTypingLatency(Editor editor, String actionId, long latencyInMS);
}
