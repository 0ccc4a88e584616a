// Stand-in for IntelliJ IDEA: a value cached until its dependencies change.
package com.intellij.psi.util;

public interface CachedValue<T> {
    T getValue();

    boolean hasUpToDateValue();
}
