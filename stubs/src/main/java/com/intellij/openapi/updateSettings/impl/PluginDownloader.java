// Stand-in for IntelliJ IDEA: the downloader of a plug-in update.
package com.intellij.openapi.updateSettings.impl;

public class PluginDownloader {
    public String getPluginId() {
        return null;
    }

    public String getPluginVersion() {
        return null;
    }
}
