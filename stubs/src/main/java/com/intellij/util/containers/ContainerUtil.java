// Stand-in for IntelliJ IDEA: collection helpers.
package com.intellij.util.containers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerUtil {
    public static <T> Set<T> newConcurrentSet() {
        return ConcurrentHashMap.newKeySet();
    }

    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> java.util.ArrayList<T> newArrayList(T... items) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }
}
