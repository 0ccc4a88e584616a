// Stand-in for IntelliJ IDEA: a predicate.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
    boolean value(T t);

    @SuppressWarnings("rawtypes")
    Condition TRUE = t -> true;
}
