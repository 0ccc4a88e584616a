// Stand-in for IntelliJ IDEA: the roots of a project (no development kit is set here).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

public class ProjectRootManager {
    private static final ProjectRootManager INSTANCE = new ProjectRootManager();

    public static ProjectRootManager getInstance(Project project) {
        return INSTANCE;
    }

    public Sdk getProjectSdk() {
        return null;
    }

    public ProjectFileIndex getFileIndex() {
        return file -> null;
    }
}
