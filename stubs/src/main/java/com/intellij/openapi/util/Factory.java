// Stand-in for IntelliJ IDEA: a factory.
package com.intellij.openapi.util;

public interface Factory<T> {
    T create();
}
