// Stand-in for IntelliJ IDEA: array helpers.
package com.intellij.util;

import java.io.File;

public class ArrayUtil {
    public static final File[] EMPTY_FILE_ARRAY = new File[0];

    public static <T> T getFirstElement(T[] array) {
        return array == null || array.length == 0 ? null : array[0];
    }
}
