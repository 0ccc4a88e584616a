// Stand-in for IntelliJ IDEA: the Java module type.
package com.intellij.openapi.module;

public class JavaModuleType extends ModuleType<Object> {
    private static final JavaModuleType INSTANCE = new JavaModuleType();

    private JavaModuleType() {
        super("JAVA_MODULE");
    }

    public static boolean is(Module module, ModuleType<?> type) {
        return ModuleType.get(module).getId().equals(type.getId());
    }

    public static ModuleType getModuleType() {
        return INSTANCE;
    }
}
