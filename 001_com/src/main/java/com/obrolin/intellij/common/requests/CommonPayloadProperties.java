/*
 * Maps two payload property constants to the string keys returned by getName.
 */
package com.obrolin.intellij.common.requests;

public enum CommonPayloadProperties {
    OPEN_PROJECTS_SDKS("openProjectsSdks"),
    CURRENT_PROJECT_SDK("currentProjectSdk");

    private final String name;

    CommonPayloadProperties(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
