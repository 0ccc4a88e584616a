// Stand-in for IntelliJ IDEA: a user data holder keeping its data (and its copyable data) in maps.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
    private final Map<Key<?>, Object> data = new ConcurrentHashMap<>();
    private final Map<Key<?>, Object> copyableData = new ConcurrentHashMap<>();

    @Override
    public <T> T getUserData(Key<T> key) {
        return get(data, key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        put(data, key, value);
    }

    public <T> T getCopyableUserData(Key<T> key) {
        return get(copyableData, key);
    }

    public <T> void putCopyableUserData(Key<T> key, T value) {
        put(copyableData, key, value);
    }

    public void copyUserDataTo(UserDataHolderBase other) {
        other.data.putAll(data);
        other.copyableData.putAll(copyableData);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Map<Key<?>, Object> map, Key<T> key) {
        return (T) map.get(key);
    }

    private static <T> void put(Map<Key<?>, Object> map, Key<T> key, T value) {
        if (value == null) map.remove(key); else map.put(key, value);
    }
}
