// Stand-in for IntelliJ IDEA: a scope of files to search.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public class GlobalSearchScope {
    public static GlobalSearchScope projectScope(Project project) {
        return new GlobalSearchScope();
    }

    public static GlobalSearchScope allScope(Project project) {
        return new GlobalSearchScope();
    }
}
