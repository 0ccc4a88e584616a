// Stand-in for IntelliJ IDEA: a map of keys to collections of values.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
    /**
     * Keys keep insertion order here; IntelliJ's plain MultiMap uses an unordered hash map.
     */
    private final Map<K, Collection<V>> map = new LinkedHashMap<>();

    public void putValue(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Collection<V> get(K key) {
        Collection<V> values = map.get(key);
        return values == null ? Collections.emptyList() : values;
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values() {
        Collection<V> all = new ArrayList<>();
        map.values().forEach(all::addAll);
        return all;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
