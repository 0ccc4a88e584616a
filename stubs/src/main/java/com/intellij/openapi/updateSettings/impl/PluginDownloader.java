// Stand-in for IntelliJ IDEA: the downloader of a plug-in update.
package com.intellij.openapi.updateSettings.impl;

public class PluginDownloader {
    private final String pluginId;
    private final String pluginVersion;

    public PluginDownloader(String pluginId, String pluginVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }
}
