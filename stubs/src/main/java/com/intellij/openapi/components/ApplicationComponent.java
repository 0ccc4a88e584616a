// Stand-in for IntelliJ IDEA: an application component.
package com.intellij.openapi.components;

public interface ApplicationComponent {
    default void initComponent() {
    }

    default void disposeComponent() {
    }

    default String getComponentName() {
        return getClass().getName();
    }
}
