// Stand-in for IntelliJ IDEA: a plug-in's descriptor.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
    PluginId getPluginId();

    String getName();

    String getVersion();

    boolean isEnabled();
}
