package com.obrolin.intellij.common.utils;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.ThreeState;

import java.util.Arrays;

/**
 * Reads the IDE's machine-learning completion ranking setting. It belongs to the optional
 * completion stats collector plug-in, so it is reached through that plug-in's class loader:
 * without the plug-in the ranking is off, and an unreadable setting is UNSURE.
 */
public class StatsCollectorBridge {
    private static final String STATS_COLLECTOR_PLUGIN_ID = "com.intellij.stats.completion";
    private static final String RANKING_SETTINGS_CLASS = "com.intellij.completion.settings.CompletionMLRankingSettings";

    public static boolean isAnyMLSortEnabled() {
        return readSetting("isRankingEnabled") == ThreeState.YES;
    }

    public static ThreeState isMLSortEnabled(Language language) {
        ThreeState rankingEnabled = readSetting("isRankingEnabled");
        return rankingEnabled == ThreeState.YES ? readSetting("isLanguageEnabled", language.getDisplayName()) : rankingEnabled;
    }

    private static ThreeState readSetting(String getter, String... arguments) {
        try {
            IdeaPluginDescriptor plugin = PluginManager.getPlugin(PluginId.getId(STATS_COLLECTOR_PLUGIN_ID));
            if (plugin == null || !plugin.isEnabled()) {
                return ThreeState.NO;
            }
            Class<?> settingsClass = Class.forName(RANKING_SETTINGS_CLASS, true, plugin.getPluginClassLoader());
            Object settings = settingsClass.getMethod("getInstance").invoke(null);
            Class<?>[] types = new Class<?>[arguments.length];
            Arrays.fill(types, String.class);
            return ThreeState.fromBoolean((Boolean) settingsClass.getMethod(getter, types).invoke(settings, (Object[]) arguments));
        } catch (Throwable t) {
            return ThreeState.UNSURE;
        }
    }
}
