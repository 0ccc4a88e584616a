/*
 * Base class holding a mutable string-keyed map of arbitrary values that other containers can copy
 * from.
 */
package com.obrolin.intellij.common;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class SimplePropertiesContainer {
    private Map<String, Object> properties = new HashMap<>();

    /**
     * Returns the live map, so changes made by callers affect this container.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(@NotNull String key, Object value){
        properties.put(key, value);
    }

    /**
     * Copies every entry of other, overwriting the values of keys both containers share.
     */
    public void fillFromContainer(@NotNull SimplePropertiesContainer other){
        other.getProperties().forEach(this::setProperty);
    }

}
