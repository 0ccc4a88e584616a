// Stand-in for IntelliJ IDEA: a component whose state the host keeps (in memory here).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }

    default void initializeComponent() {
    }
}
