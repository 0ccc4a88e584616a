// Stand-in for IntelliJ IDEA: the IDE's error dialog helpers.
package com.intellij.diagnostic;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

public class IdeErrorsDialog {
    /** The plug-in an error belongs to: a PluginException's own, else that of the first plug-in class on its stack. */
    public static PluginId findPluginId(Throwable t) {
        if (t instanceof PluginException) {
            return ((PluginException) t).getPluginId();
        }
        for (StackTraceElement frame : t.getStackTrace()) {
            String name = frame.getClassName();
            PluginId id = name.startsWith("com.intellij.") || name.startsWith("standin.") ? null : PluginManagerCore.getPluginByClassName(name);
            if (id != null) {
                return id;
            }
        }
        return null;
    }
}
