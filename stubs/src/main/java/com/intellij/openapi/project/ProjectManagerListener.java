// Stand-in for IntelliJ IDEA: hears projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectOpened(Project project) {
    }

    default void projectClosing(Project project) {
    }

    default void projectClosed(Project project) {
    }
}
