// Stand-in for IntelliJ IDEA: a consumer of values.
package com.intellij.util;

public interface Consumer<T> {
    void consume(T t);
}
