/*
 * Read-only view of IDE and plugin details plus an anonymized project id.
 */
package com.obrolin.intellij.common.core;

public interface ObrolinProject {

    String getIdeName();
    String getIdeVersion();
    Boolean getIsUltimate();
    String getIdeApiVersion();
    String getPluginVersion();
    String getAnonymizedId();
}
