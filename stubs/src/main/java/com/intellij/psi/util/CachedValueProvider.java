// Stand-in for IntelliJ IDEA: the computation of a cached value.
package com.intellij.psi.util;

public interface CachedValueProvider<T> {
    Result<T> compute();

    class Result<T> {
        final T value;
        final Object[] dependencies;

        public Result(T value, Object... dependencies) {
            this.value = value;
            this.dependencies = dependencies;
        }

        public static <T> Result<T> create(T value, Object... dependencies) {
            return new Result<>(value, dependencies);
        }
    }
}
