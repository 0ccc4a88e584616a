/*
 * Exposes a type's module name, class name and full name.
 */
package com.obrolin.intellij.javascript;

public interface NamedType {

  String moduleName();

  String className();

  String fullName();
}
