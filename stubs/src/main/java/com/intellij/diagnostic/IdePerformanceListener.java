// Stand-in for IntelliJ IDEA: the listener of UI freezes.
package com.intellij.diagnostic;

import com.intellij.util.messages.Topic;

public interface IdePerformanceListener {
    Topic<IdePerformanceListener> TOPIC = new Topic<>("IdePerformanceListener", IdePerformanceListener.class);

    default void uiFreezeStarted() {
    }
}
