/*
 * Per-project service that takes a snapshot of IDE and plugin details once, in the constructor,
 * and serves them through the ObrolinProject getters. The only project-specific value is an
 * anonymized id: the SHA-256 hex of the project's presentable URL, or of its name when that URL is
 * empty. Values are not refreshed after construction.
 */
package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PlatformUtils;

import org.jetbrains.annotations.NotNull;

public class ObrolinIntellijProject implements ObrolinProject, Disposable {

    private final Project project;

    private String ijName;
    private String ijVersion;
    private String pluginVersion;
    private Boolean ijIsUltimate;
    private String ideApiVersion;
    private String anonymizedId;

    private ObrolinIntellijProject(Project project) {
        this.project = project;
        load();
    }

    private void load() {
        pluginVersion = ObrolinUtils.getPluginVersion();
        ijName = ApplicationInfo.getInstance().getVersionName();
        ijVersion = ApplicationInfo.getInstance().getFullVersion();
        ijIsUltimate = PlatformUtils.isIdeaUltimate();
        ideApiVersion = ApplicationInfo.getInstance().getApiVersion();
        anonymizedId = "unknown";
        // For a null or already disposed project the id stays "unknown", while the IDE fields are
        // still filled.
        if (project == null || project.isDisposed()) {
            return;
        }
        try {
            // Example: a project with an empty presentable URL and the name "demo" is hashed from
            // "demo". If hashing throws, the id keeps "unknown".
            anonymizedId = ObrolinUtils
                    .toSha256Hex(StringUtil.defaultIfEmpty(project.getPresentableUrl(), project.getName()));
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Failed to generate unique project id", e);
        }
    }

    public Project getIJProject() {
        return project;
    }

    @Override
    public String getIdeName() {
        return ijName;
    }

    @Override
    public String getIdeVersion() {
        return ijVersion;
    }

    @Override
    public Boolean getIsUltimate() {
        return ijIsUltimate;
    }

    @Override
    public String getPluginVersion() {
        return pluginVersion;
    }

    @Override
    public String getIdeApiVersion() {
        return ideApiVersion;
    }

    @Override
    public String getAnonymizedId() {
        return anonymizedId;
    }

    @Override
    public void dispose() {

    }

    /**
     * Returns the project-level instance of this service that the platform holds for the given
     * project.
     */
    public static ObrolinIntellijProject getObrolinProject(@NotNull Project project) {
        return ServiceManager.getService(project, ObrolinIntellijProject.class);
    }
}
