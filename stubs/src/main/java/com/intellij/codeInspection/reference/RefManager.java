// Stand-in for IntelliJ IDEA: the reference graph of an inspection run; the stand-in has no parser, so it is empty.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.project.Project;

public class RefManager {
    private final Project project;

    public RefManager(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public void iterate(RefVisitor visitor) {
    }
}
