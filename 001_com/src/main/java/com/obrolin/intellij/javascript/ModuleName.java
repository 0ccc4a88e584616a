/*
 * Wraps a module name as a NamedType with no class part: className() returns null and fullName()
 * returns the module name itself.
 */
package com.obrolin.intellij.javascript;

public class ModuleName implements NamedType {
    private String moduleName;

    public ModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String moduleName() {
        return moduleName;
    }

    @Override
    public String className() {
        return null;
    }

    @Override
    public String fullName() {
        return moduleName();
    }
}
