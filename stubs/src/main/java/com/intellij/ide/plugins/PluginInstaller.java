// Stand-in for IntelliJ IDEA: installs plug-ins; keeps the state listeners and tells them of an uninstall.
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginInstaller {
    private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addStateListener(PluginStateListener listener) {
        LISTENERS.add(listener);
    }

    public static void prepareToUninstall(IdeaPluginDescriptor descriptor) {
        System.out.println("[host] plug-in uninstalled: " + descriptor.getPluginId().getIdString());
        LISTENERS.forEach(listener -> listener.uninstall(descriptor));
    }
}
