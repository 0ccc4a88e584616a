/*
 * Application component whose initComponent fills the static state the plugin reads: the IDE's
 * HTTP settings, the service connector and the plugin settings. It then logs them, sets the
 * connector's client version and logger, copies the settings into ObrolinProperties, and starts
 * anonymous stats. Before initComponent runs, the getters return null, useProxy is false, and the
 * client getters wrap a null connector.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.connector.ConnectorFactory;
import com.obrolin.intellij.settings.SettingsPersistence;
import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.utils.ObrolinProperties;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.BoxClient;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.connector.ConnectorSettings;
import com.obrolin.service.connector.ServiceConnector;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.util.net.HttpConfigurable;

import org.jetbrains.annotations.NotNull;

public class ObrolinMain implements ApplicationComponent {

    private static ServiceConnector connector;
    private static HttpConfigurable httpConfigurable;
    private static SettingsPersistence obrolinSettings;

    public void initComponent() {
        // Must come before ConnectorFactory.getInstance, which reads useProxy. If httpConfigurable
        // were still null, the non-proxy connector would always be chosen.
        httpConfigurable = HttpConfigurable.getInstance();
        connector = ConnectorFactory.getInstance();
        obrolinSettings = SettingsPersistence.getInstance();

        String pluginVersion = ObrolinUtils.getPluginVersion();
        ObrolinUtils.LOG.info("==VERSION==" + pluginVersion);
        ObrolinUtils.LOG.info("==Proxy?==" +  httpConfigurable.USE_HTTP_PROXY);
        ObrolinUtils.LOG.info("==Connector class==" + connector.getClass());
        ObrolinUtils.LOG.info("==External usage viewer==" + obrolinSettings.isWebBasedUsage());
        ObrolinUtils.LOG.info("==Internal navigation==" + obrolinSettings.isOpenLocalFilesInEditor());
        ObrolinUtils.LOG.info("==Verbose Logging==" + obrolinSettings.isVerboseLogging());

        // The client version is the plugin version with "-intellij" appended.
        ConnectorSettings.setClientVersion(pluginVersion + "-intellij");
        ConnectorSettings.setLogger(ObrolinUtils.getLogger());

        // Receives the connector assigned above, so it must stay after that assignment.
        ObrolinProperties.initClientFeatures(connector);
        ObrolinProperties.setWebBasedUsageViewerEnabled(obrolinSettings.isWebBasedUsage());
        ObrolinProperties.setVerboseLogging(obrolinSettings.isVerboseLogging());
        ObrolinProperties.setOpenLocalFilesInEditor(obrolinSettings.isOpenLocalFilesInEditor());

        ObrolinAnonymousStats.startup();
    }

    @NotNull
    public String getComponentName() {
        return "ObrolinMain";
    }

    public void disposeComponent() {
    }

    public static ServiceConnector getConnector() {
        return connector;
    }

    public static SearchClient getSearchClient()
    {
        // Builds a new client on each call, all sharing the one static connector.
        return SearchClient.client(ObrolinMain.getConnector());
    }

    public static BoxClient getBoxClient()
    {
        return BoxClient.client(ObrolinMain.getConnector());
    }

    public static HttpConfigurable getHttpConfigurable() {
        return httpConfigurable;
    }

    public static boolean useProxy() {
        // False until initComponent has assigned the HTTP settings.
        return httpConfigurable != null && httpConfigurable.USE_HTTP_PROXY;
    }
}
