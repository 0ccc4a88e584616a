/*
 * Posts usage events to an analytics service through an ObrolinMixpanel client, tagging each one
 * with a client ID kept in the IDE's properties. startup must run first, because it creates the
 * client and records the plugin version that most events then carry. Each event method builds a
 * map of string properties and posts it under an event name from ObrolinEvents. Every posting
 * method catches Exception, so a failed post stays inside this class and the caller goes on.
 */
package com.obrolin.intellij.utils;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.service.analytics.ObrolinMixpanel;
import com.intellij.openapi.application.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinAnonymousStats {
    private static final boolean TRACK_COMPLETIONS = false;
    private static String plugin_version;
    @Nullable private static String clientId;
    /**
     * Null until startup runs. An event posted before then throws inside its try block, and the
     * catch drops that event.
     */
    private static ObrolinMixpanel mp;


    @Nullable
    private static String getOrCreateID() {
        // Caches the ID after the first lookup. A null result is not cached, so the next call asks
        // ObrolinProperties again.
        if (clientId != null) return clientId;
        clientId = ObrolinProperties.getOrCreateID();
        return clientId;
    }

    public static void startup() {
        try {
            String fullVersion = ApplicationInfo.getInstance().getFullVersion();
            String versionName = ApplicationInfo.getInstance().getVersionName();

            mp = new ObrolinMixpanel(ObrolinMain.useProxy());

            plugin_version = ObrolinUtils.getPluginVersion();
            Map<String, String> prop = new HashMap<>();
            prop.put("FullVersion", fullVersion);
            prop.put("VersionName", versionName);
            // annotationsEnabled currently returns false, so this property is the string "false".
            prop.put("Annotation", String.valueOf(ObrolinProperties.annotationsEnabled()));
            addVersion(prop);
            // Also the point where plugin_version becomes set, which addVersion reads for later
            // events.
            mp.post(getOrCreateID(), ObrolinEvents.STARTUP.name, prop);
        } catch (Exception e) {
        }
    }

    public static void search(String query, boolean isPassive) {
        try {
            String event = isPassive ? ObrolinEvents.PASSIVE_SEARCH.name : ObrolinEvents.SEARCH.name;
            Map<String, String> prop = new HashMap<>();
            prop.put("Query", query);
            prop.put("Annotation", String.valueOf(ObrolinProperties.annotationsEnabled()));
            addVersion(prop);
            mp.post(getOrCreateID(), event, prop);
        } catch (Exception e) {
        }
    }

    public static void xref(String query) {
        try {
            String event = ObrolinEvents.XREF.name;
            Map<String, String> prop = new HashMap<>();
            prop.put("Query", query);
            // Only the xref event carries the code pack and account taken from PackInfo.
            addPack(prop);
            addVersion(prop);
            mp.post(getOrCreateID(), event, prop);
        } catch (Exception e) {
        }
    }

    private static void addVersion(@NotNull Map<String, String> prop) {
        prop.put("Version", plugin_version);
    }

    private static void addPack(@NotNull Map<String, String> prop) {
        prop.put("codePack", PackInfo.getPack());
        prop.put("account", PackInfo.getName());
    }

    public static void saveToBox(String title) {
        try {
            Map<String, String> prop = new HashMap<>();
            prop.put("SaveToBox", title);
            // Unlike the other events, save-to-box does not add the plugin version.
            mp.post(getOrCreateID(), ObrolinEvents.SAVETOBOX.name, prop);
        } catch (Exception e) {
        }
    }

    public static void searchDetails() {
    }

    public static void gotoObrolin(String id) {
        gotoEvent(id, ObrolinEvents.GOTO_OBROLIN);
    }

    public static void gotoOrigin(String id) {
        gotoEvent(id, ObrolinEvents.GOTO_ORIGIN);
    }

    private static void gotoEvent(String id, @NotNull ObrolinEvents event) {
        try {
            Map<String, String> prop = new HashMap<>();
            prop.put("ID", id);
            addVersion(prop);

            mp.post(getOrCreateID(), event.name, prop);
        } catch (Exception e) {
        }
    }

    public static void completion() {
        if (!TRACK_COMPLETIONS)
            return;
    }

    /**
     * Each constant holds the event name string that is sent to the analytics service.
     */
    private enum ObrolinEvents {
        STARTUP("ij-Startup"),
        GOTO_OBROLIN("ij-GotoObrolin"),
        GOTO_ORIGIN("ij-GotoOrigin"),
        PASSIVE_SEARCH("ij-PassiveSearch"),
        SEARCH("ij-Search"),
        XREF("ij-xref"),
        SAVETOBOX("ij-SaveToBox"),
        COMPLETION("ij-Completion");

        private final String name;

        ObrolinEvents(String name) {
            this.name = name;
        }

    }
}
