// Stand-in for IntelliJ IDEA: a component created per project.
package com.intellij.openapi.components;

public interface ProjectComponent {
    void initComponent();

    void disposeComponent();

    String getComponentName();

    void projectOpened();

    void projectClosed();
}
