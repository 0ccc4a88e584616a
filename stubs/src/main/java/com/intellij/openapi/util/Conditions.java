// Stand-in for IntelliJ IDEA: ready-made conditions.
package com.intellij.openapi.util;

public class Conditions {
    public static <T> Condition<T> alwaysFalse() {
        return t -> false;
    }
}
