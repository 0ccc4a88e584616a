// Stand-in for IntelliJ IDEA: a module's type.
package com.intellij.openapi.module;

public class ModuleType<T> {
    private static final ModuleType<Object> JAVA = new ModuleType<>("JAVA_MODULE");
    private final String id;

    protected ModuleType(String id) {
        this.id = id;
    }

    /**
     * Every module is reported as Java here, whatever its real type; IntelliJ looks up the
     * module's own type.
     */
    public static ModuleType<?> get(Module module) {
        return JAVA;
    }

    public String getId() {
        return id;
    }
}
