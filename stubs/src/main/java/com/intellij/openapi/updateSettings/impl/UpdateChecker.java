// Stand-in for IntelliJ IDEA: the check for plug-in updates; the updates on offer are those the host was told of.
package com.intellij.openapi.updateSettings.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateChecker {
    private static final List<PluginDownloader> OFFERED = new CopyOnWriteArrayList<>();

    public static Collection<PluginDownloader> getPluginUpdates() {
        return new ArrayList<>(OFFERED);
    }

    /** The host hears of a plug-in update on offer (replacing an earlier one of the same plug-in). */
    public static void offer(PluginDownloader update) {
        OFFERED.removeIf(d -> d.getPluginId().equals(update.getPluginId()));
        OFFERED.add(update);
    }
}
