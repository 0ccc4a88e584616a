// Stand-in for IntelliJ IDEA: null helpers.
package com.intellij.openapi.util;

import java.util.Arrays;
import java.util.Objects;

public class NullUtils {
    public static boolean hasNull(Object... objects) {
        return Arrays.stream(objects).anyMatch(Objects::isNull);
    }

    public static boolean notNull(Object... objects) {
        return !hasNull(objects);
    }
}
