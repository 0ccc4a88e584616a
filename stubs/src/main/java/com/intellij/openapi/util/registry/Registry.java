// Stand-in for IntelliJ IDEA: the IDE's registry of internal settings.
package com.intellij.openapi.util.registry;

public class Registry {
    public static boolean is(String key, boolean defaultValue) {
        return defaultValue;
    }
}
