// Stand-in for IntelliJ IDEA: the search scopes of a project.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public class ProjectScope {
    public static GlobalSearchScope getContentScope(Project project) {
        return new GlobalSearchScope();
    }
}
