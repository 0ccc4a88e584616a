// Stand-in for IntelliJ IDEA: lists a module's dependencies.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.util.PathsList;

public class OrderEnumerator {
    public static OrderEnumerator orderEntries(Module module) {
        return new OrderEnumerator();
    }

    public OrderEnumerator recursively() {
        return this;
    }

    /**
     * Adds no dependency paths, unlike IntelliJ.
     */
    public PathsList getPathsList() {
        return new PathsList();
    }
}
