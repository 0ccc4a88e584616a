/*
 * Immutable pair of a module name and a class name; fullName joins them with a dot, so module "m"
 * and class "C" give "m.C", and a null part prints as "null".
 */
package com.obrolin.intellij.javascript;

public class ClassName implements NamedType{

    private final String moduleName;
    private final String className;

    public ClassName(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }

    @Override
    public String moduleName(){
        return this.moduleName;
    }

    @Override
    public String className(){
        return this.className;
    }

    @Override
    public String fullName(){
        return moduleName()+"."+className();

    }
}
