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

    public static <K, V> java.util.concurrent.ConcurrentMap<K, V> newConcurrentMap() {
        return new ConcurrentHashMap<>();
    }

    /** A concurrent map (the stand-in keeps its values strongly). */
    public static <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftMap() {
        return new ConcurrentHashMap<>();
    }

    public static <T> java.util.List<T> emptyList() {
        return java.util.Collections.emptyList();
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> java.util.ArrayList<T> newArrayList(T... items) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }
}
