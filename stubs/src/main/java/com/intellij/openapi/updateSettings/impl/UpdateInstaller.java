// Stand-in for IntelliJ IDEA: the installer of plug-in updates (installs nothing here).
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;

import java.util.Collection;

public class UpdateInstaller {
    public static boolean installPluginUpdates(Collection<PluginDownloader> downloaders, ProgressIndicator indicator) {
        return false;
    }
}
