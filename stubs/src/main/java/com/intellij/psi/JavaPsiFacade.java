// Stand-in for IntelliJ IDEA: the entry to Java PSI of a project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class JavaPsiFacade {
    public static PsiElementFactory getElementFactory(Project project) {
        return null;
    }

    public static JavaPsiFacade getInstance(com.intellij.openapi.project.Project project) {
        return project.getService(JavaPsiFacade.class);
    }

    public abstract PsiClass findClass(String qualifiedName, com.intellij.psi.search.GlobalSearchScope scope);
}
