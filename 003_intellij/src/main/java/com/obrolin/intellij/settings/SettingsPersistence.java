/*
 * Holds the plugin settings as one service that the platform persists under the state name and
 * file declared on the class; getInstance looks it up through ServiceManager. Because getState
 * returns the object itself, its own fields are what get serialized. loadState copies a loaded
 * instance into this one.
 */
package com.obrolin.intellij.settings;

import com.obrolin.service.connector.ConnectorSettings.Host;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Saved to obrolin.xml as ObrolinConfiguration. The component serializes itself, so getState returns
 * this.
 */
@State(
    name = "ObrolinConfiguration",
    storages = @Storage("obrolin.xml")
)
public class SettingsPersistence implements PersistentStateComponent<SettingsPersistence> {
    /**
     * internalUsage and host are public, so they can be read and written without the accessors
     * below. The other flags are reachable only through their getters and setters.
     */
    public boolean internalUsage;
    public Host host;
    private boolean webBasedUsage;
    private boolean openLocalFilesInEditor;
    private boolean verboseLogging;

    public static SettingsPersistence getInstance() {
        return ServiceManager.getService(SettingsPersistence.class);
    }

    @Override
    public SettingsPersistence getState() {
        return this;
    }

    @Override
    public void loadState(SettingsPersistence state) {
        // The loaded values are copied onto this existing instance rather than replacing it. So
        // objects already obtained through getInstance see the new values.
        XmlSerializerUtil.copyBean(state, this);
    }

    @NotNull
    public Host getHost() {
        // A null host, for example before any state has been loaded, reads as DEFAULT_HOST. The
        // field itself stays null until setHost is called.
        Host host = this.host != null
                ? this.host : Host.DEFAULT_HOST;
        return host;
    }

    public void setHost(@NotNull Host host) {
        this.host = host;
    }

    @Deprecated
    public boolean getInternalUsage() {
        return internalUsage;
    }

    @Deprecated
    public void setInternalUsage(boolean internalUsage) {
        this.internalUsage = internalUsage;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isWebBasedUsage() {
        return webBasedUsage;
    }

    public void setWebBasedUsage(boolean webBasedUsage) {
        this.webBasedUsage = webBasedUsage;
    }

    public boolean isOpenLocalFilesInEditor() {
        return openLocalFilesInEditor;
    }

    public void setOpenLocalFilesInEditor(boolean openLocalFilesInEditor) {
        this.openLocalFilesInEditor = openLocalFilesInEditor;
    }
}
