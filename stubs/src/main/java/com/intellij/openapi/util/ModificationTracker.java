// Stand-in for IntelliJ IDEA: a source of modification counts.
package com.intellij.openapi.util;

public interface ModificationTracker {
    long getModificationCount();
}
