/*
 * Holds the plugin's settings. The client ID and login token persist through the platform's
 * PropertiesComponent, while feature flags and view options live in static fields only for the
 * running session. The ID is created as a random UUID on first request and reused after that.
 * initClientFeatures must run before setAnnotationsEnabled, because the latter writes into the
 * features object.
 */
package com.obrolin.intellij.utils;

import com.obrolin.service.client.ClientFeatures;
import com.obrolin.service.client.ClientFeaturesGetter;
import com.obrolin.service.connector.ServiceConnector;
import com.intellij.ide.util.PropertiesComponent;

import java.util.UUID;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinProperties {
    private static final String ID_PROPERTY_NAME = "obrolin_id";
    private static final String TOKEN_PROPERTY_NAME = "obrolin_token";
    private static final ClientFeaturesGetter cfg = new ClientFeaturesGetter();


    /**
     * Null until initClientFeatures runs, so setAnnotationsEnabled called before then throws a
     * NullPointerException.
     */
    private static ClientFeatures features;

    private static boolean contextualOnTop;

    private static boolean webBasedUsageViewerEnabled;

    private static boolean verboseLogging;


    private static boolean openLocalFilesInEditor;

    public static boolean isWebBasedUsageViewerEnabled() {
        return webBasedUsageViewerEnabled;
    }

    @Nullable
    public static String getOrCreateID() {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        // Only the first call on an empty store makes an ID, so every later call returns the same
        // stored value.
        if (!pc.isValueSet(ID_PROPERTY_NAME)) {
            String uniqueID = UUID.randomUUID().toString();
            pc.setValue(ID_PROPERTY_NAME, uniqueID);
        }

        // Read back from the store instead of returning uniqueID, so the new-ID path and the
        // existing-ID path take their value from one place.
        String clientId = pc.getValue(ID_PROPERTY_NAME);
        return clientId;
    }

    @Nullable
    public static String getToken() {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        // Null when no token has been stored, or after unsetToken.
        return pc.getValue(TOKEN_PROPERTY_NAME);
    }

    public static void setToken(String token) {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        pc.setValue(TOKEN_PROPERTY_NAME, token);
    }

    public static void unsetToken() {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        pc.unsetValue(TOKEN_PROPERTY_NAME);
    }


    public static void initClientFeatures(@NotNull ServiceConnector connector) {
        features = ClientFeatures.UNKNOWN;
        ObrolinUtils.LOG.info("==FEATURES==" + features.toString());
    }

    public static boolean annotationsEnabled() {
        // Returns false whatever features.annotation holds, so setAnnotationsEnabled does not
        // change this result.
        return false;
    }

    public static void setAnnotationsEnabled(boolean selected) {
        features.annotation =  selected;
        ObrolinUtils.LOG.info("==setAnnotationsEnabled==" + selected);
    }

    public static boolean contextualAlwaysOnTop() {
        return contextualOnTop;
    }

    public static void setContextualOnTopEnabled(boolean selected) {
        contextualOnTop = selected;
    }

    public static void setWebBasedUsageViewerEnabled(boolean internalUsageViewerEnabled) {
        webBasedUsageViewerEnabled = internalUsageViewerEnabled;
        ObrolinUtils.LOG.info("==setWebBasedUsageViewerEnabled==" + internalUsageViewerEnabled);
    }

    public static void setVerboseLogging(boolean verboseLogging) {
        // Logged before the level changes, so this line shows at INFO whichever way the flag goes.
        ObrolinUtils.LOG.info("==verboseLogging==" + verboseLogging);
        ObrolinProperties.verboseLogging = verboseLogging;
        // True lets every level through the plugin log; false sets it back to INFO, which hides
        // debug messages.
        ObrolinUtils.LOG.setLevel(verboseLogging ? Level.ALL: Level.INFO);
    }

    public static boolean getVerboseLogging() {
        return verboseLogging;
    }

    public static void setOpenLocalFilesInEditor(boolean openLocalFilesInEditor) {
        ObrolinProperties.openLocalFilesInEditor = openLocalFilesInEditor;
    }

    public static boolean isOpenLocalFilesInEditor() {
        return openLocalFilesInEditor;
    }
}
