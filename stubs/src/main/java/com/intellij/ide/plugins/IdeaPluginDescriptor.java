// Stand-in for IntelliJ IDEA: a loaded plug-in's descriptor.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;

import java.io.File;

public interface IdeaPluginDescriptor extends PluginDescriptor {
    File getPath();

    ClassLoader getPluginClassLoader();
}
