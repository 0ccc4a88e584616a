/*
 * Read-only view of IDE, plugin and installation details.
 */
package com.obrolin.intellij.lean.core;

public interface ObrolinProject {
    String getIdeName();

    String getIdeVersion();

    Boolean getIsUltimate();

    String getIdeApiVersion();

    String getPluginVersion();

    String getUniqueId();
}
