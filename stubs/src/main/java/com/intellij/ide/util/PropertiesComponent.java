// Stand-in for IntelliJ IDEA: the store of plain string settings, kept in memory.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
    /**
     * There is one store for the whole process, and its values are lost when it ends; IntelliJ
     * saves them across restarts.
     */
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() {
        return INSTANCE;
    }

    public boolean isValueSet(String name) {
        return values.containsKey(name);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        if (value == null) values.remove(name); else values.put(name, value);
    }

    public void unsetValue(String name) {
        values.remove(name);
    }
}
