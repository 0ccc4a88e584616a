// Stand-in for IntelliJ IDEA: an extension point, filled by the host from plugin.xml.
package com.intellij.openapi.extensions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionPointName<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();
    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    public static <T> ExtensionPointName<T> create(String name) {
        return new ExtensionPointName<>(name);
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        return (List<T>) List.copyOf(EXTENSIONS.getOrDefault(name, List.of()));
    }

    @SuppressWarnings("unchecked")
    public T[] getExtensions() {
        return (T[]) getExtensionList().toArray();
    }

    /**
     * This method is not in IntelliJ's class, and here it is the only way extensions get in.
     */
    public static void register(String name, Object extension) {
        EXTENSIONS.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(extension);
    }
}
