// Stand-in for IntelliJ IDEA: a mutable reference.
package com.intellij.openapi.util;

public class Ref<T> {
    private T value;

    public static <T> Ref<T> create() {
        return new Ref<>();
    }

    public static <T> Ref<T> create(T value) {
        Ref<T> ref = new Ref<>();
        ref.value = value;
        return ref;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
