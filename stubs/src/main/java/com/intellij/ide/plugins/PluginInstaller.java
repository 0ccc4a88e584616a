// Stand-in for IntelliJ IDEA: installs plug-ins; keeps the state listeners.
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginInstaller {
    private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addStateListener(PluginStateListener listener) {
        LISTENERS.add(listener);
    }
}
