// Stand-in for IntelliJ IDEA: the IDE's error dialog helpers.
package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;

public class IdeErrorsDialog {
    public static PluginId findPluginId(Throwable t) {
        return t instanceof PluginException ? ((PluginException) t).getPluginId() : null;
    }
}
