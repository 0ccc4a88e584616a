// Stand-in for IntelliJ IDEA: a computation returning a value.
package com.intellij.openapi.util;

public interface Computable<T> {
    T compute();
}
