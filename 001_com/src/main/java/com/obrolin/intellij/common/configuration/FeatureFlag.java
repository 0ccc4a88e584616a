package com.obrolin.intellij.common.configuration;

import com.intellij.openapi.project.Project;

public interface FeatureFlag {
    void setIsOn(boolean isOn);

    /**
     * Checks whether the current feature flag is turned on, not considering information specific for the current project.
     *
     * @return {@code true} if feature flag is turned on.
     * @see #isOnFor(Project)
     */
    boolean isOn();

    /**
     * Checks whether the current feature flag is turned on, considering also enablement conditions that are specific for the current project.
     *
     * @param project the current project.
     * @return {@code true} if feature flag is turned on and the current project meets enablement conditions.
     * @see #isOn()
     */
    boolean isOnFor(Project project);

    /**
     * In FeatureFlagImpl this is the key of the persisted state, so two flags sharing a name share
     * their stored value.
     */
    String name();
}
