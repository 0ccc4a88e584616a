// Stand-in for IntelliJ IDEA: announces changes of project roots.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;

public class ProjectRootManagerEx {
    private static final ProjectRootManagerEx INSTANCE = new ProjectRootManagerEx();

    public static ProjectRootManagerEx getInstanceEx(Project project) {
        return INSTANCE;
    }

    /** Runs the change; the stand-in has no index to rebuild. */
    public void makeRootsChange(Runnable change, boolean fileTypes, boolean fireEvents) {
        change.run();
    }
}
