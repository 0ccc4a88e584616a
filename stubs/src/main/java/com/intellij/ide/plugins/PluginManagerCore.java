// Stand-in for IntelliJ IDEA: the loaded plug-ins, registered by the host when it reads their plugin.xml.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.net.URL;
import java.security.CodeSource;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Disabled ids are kept only in this in-memory set for as long as the process runs; IntelliJ also
 * writes them to its disabled-plugins file.
 */
public class PluginManagerCore {
    private static final List<IdeaPluginDescriptor> PLUGINS = new CopyOnWriteArrayList<>();
    private static final Map<IdeaPluginDescriptor, URL> LOCATIONS = new ConcurrentHashMap<>();

    public static IdeaPluginDescriptor[] getPlugins() {
        return PLUGINS.toArray(new IdeaPluginDescriptor[0]);
    }

    public static void register(IdeaPluginDescriptor descriptor, URL location) {
        PLUGINS.add(descriptor);
        LOCATIONS.put(descriptor, location);
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return PLUGINS.stream().filter(p -> p.getPluginId() == id).findFirst().orElse(null);
    }

    /** The plug-in whose code location holds the class. */
    public static PluginId getPluginByClassName(String className) {
        try {
            CodeSource source = Class.forName(className).getProtectionDomain().getCodeSource();
            URL location = source == null ? null : source.getLocation();
            return PLUGINS.stream().filter(p -> Objects.equals(LOCATIONS.get(p), location))
                    .map(IdeaPluginDescriptor::getPluginId).findFirst().orElse(null);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static final java.util.Set<String> DISABLED = ConcurrentHashMap.newKeySet();
    private static final List<Runnable> DISABLE_LISTENERS = new CopyOnWriteArrayList<>();

    public static void addDisablePluginListener(Runnable listener) {
        DISABLE_LISTENERS.add(listener);
    }

    public static void removeDisablePluginListener(Runnable listener) {
        DISABLE_LISTENERS.remove(listener);
    }

    public static boolean isDisabled(String id) {
        return DISABLED.contains(id);
    }

    public static void disablePlugin(String id) {
        DISABLED.add(id);
        System.out.println("[host] plug-in disabled: " + id);
        DISABLE_LISTENERS.forEach(Runnable::run);
    }
}
