// Stand-in for IntelliJ IDEA: the scope of a project's Java files.
package com.intellij.psi.impl.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public class JavaFilesSearchScope extends GlobalSearchScope {
    public JavaFilesSearchScope(Project project) {
    }
}
