// Stand-in for IntelliJ IDEA: application start and close events.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener.class);

    default void appStarting(Project projectFromCommandLine) {
    }

    default void appWillBeClosed(boolean isRestart) {
    }
}
