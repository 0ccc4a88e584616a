// Stand-in for IntelliJ IDEA: an error attributed to a plug-in.
package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;

public class PluginException extends RuntimeException {
    public PluginId getPluginId() {
        return null;
    }
}
