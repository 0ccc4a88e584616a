// Stand-in for IntelliJ IDEA: the installer of plug-in updates (prints what it would install).
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;

import java.util.Collection;

public class UpdateInstaller {
    public static boolean installPluginUpdates(Collection<PluginDownloader> downloaders, ProgressIndicator indicator) {
        downloaders.forEach(d -> System.out.println("[host] plug-in update installed: " + d.getPluginId() + " " + d.getPluginVersion()));
        return !downloaders.isEmpty();
    }
}
