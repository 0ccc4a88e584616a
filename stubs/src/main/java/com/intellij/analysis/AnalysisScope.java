// Stand-in for IntelliJ IDEA: the files an analysis (e.g. a global inspection) runs over.
package com.intellij.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public class AnalysisScope {
    private final GlobalSearchScope scope;
    private final Project project;

    public AnalysisScope(GlobalSearchScope scope, Project project) {
        this.scope = scope;
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
