// Stand-in for IntelliJ IDEA: a key naming a class a lookup item may be viewed as.
package com.intellij.openapi.util;

public class ClassConditionKey<T> {
    private final Class<T> aClass;

    private ClassConditionKey(Class<T> aClass) {
        this.aClass = aClass;
    }

    public static <T> ClassConditionKey<T> create(Class<T> aClass) {
        return new ClassConditionKey<>(aClass);
    }

    public boolean isInstance(Object o) {
        return aClass.isInstance(o);
    }
}
