// Stand-in for IntelliJ IDEA: the plug-in manager.
package com.intellij.ide.plugins;

public class PluginManager extends PluginManagerCore {
}
