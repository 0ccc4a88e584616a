// Stand-in for IntelliJ IDEA: an open project.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;

public interface Project extends ComponentManager {
    String getName();

    String getBasePath();

    String getPresentableUrl();

    String getLocationHash();

    boolean isOpen();

    Condition<?> getDisposed();

    /**
     * A null base path throws here; IntelliJ gives null.
     */
    default com.intellij.openapi.vfs.VirtualFile getBaseDir() {
        return new com.intellij.openapi.vfs.VirtualFile(new java.io.File(getBasePath()));
    }
}
