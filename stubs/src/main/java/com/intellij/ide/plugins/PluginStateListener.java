// Stand-in for IntelliJ IDEA: hears plug-ins installed and uninstalled.
package com.intellij.ide.plugins;

public interface PluginStateListener {
    void install(IdeaPluginDescriptor descriptor);

    void uninstall(IdeaPluginDescriptor descriptor);
}
