// Stand-in for IntelliJ IDEA: object helpers.
package com.intellij.util;

public class ObjectUtils {
    public static <T> T tryCast(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static <T> T notNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
