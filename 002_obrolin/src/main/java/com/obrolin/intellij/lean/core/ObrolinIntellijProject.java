/*
 * Wraps an IntelliJ Project together with IDE and plugin details that are read once, when the
 * static factory builds the object, and are then served through plain getters. Only the unique id
 * is looked up again on every call, from persistent state.
 */
package com.obrolin.intellij.lean.core;

import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;

public class ObrolinIntellijProject implements ObrolinProject {

    private final Project project;
    private String ijName;
    private String ijVersion;
    private String pluginVersion;
    private Boolean ijIsUltimate;
    private String ideApiVersion;

    /**
     * Private, so instances come only from getObrolinProject, and each call there builds a new
     * object and reloads every value.
     */
    private ObrolinIntellijProject(Project project) {
        this.project = project;
        load();
    }

    private void load() {
        this.pluginVersion = ObrolinUtils.getPluginVersion();
        this.ijName = ApplicationInfo.getInstance().getVersionName();
        this.ijVersion = ApplicationInfo.getInstance().getFullVersion();
        this.ijIsUltimate = PlatformUtils.isIdeaUltimate();
        this.ideApiVersion = ApplicationInfo.getInstance().getApiVersion();
    }

    public Project getIJProject() {
        return project;
    }

    public String getIdeName() {
        return this.ijName;
    }

    public String getIdeVersion() {
        return this.ijVersion;
    }

    public Boolean getIsUltimate() {
        return this.ijIsUltimate;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public String getIdeApiVersion() {
        return this.ideApiVersion;
    }

    /**
     * Not cached like the other values: each call goes back to the persistent state, which returns
     * its stored id or creates one.
     */
    public String getUniqueId() {
        return ObrolinPersistentState.getInstance().getState().getOrCreateID();
    }


    public static ObrolinIntellijProject getObrolinProject(Project project) {
        return new ObrolinIntellijProject(project);
    }
}
