// Stand-in for IntelliJ IDEA: the entry to Java PSI of a project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class JavaPsiFacade {
    // The project's registered factory, if any.
    public static PsiElementFactory getElementFactory(Project project) {
        return project.getService(PsiElementFactory.class);
    }

    // The project's registered facade; without one, a facade that finds no class (the stand-in has no index).
    public static JavaPsiFacade getInstance(com.intellij.openapi.project.Project project) {
        JavaPsiFacade facade = project.getService(JavaPsiFacade.class);
        return facade != null ? facade : new JavaPsiFacade() {
            @Override
            public PsiClass findClass(String qualifiedName, com.intellij.psi.search.GlobalSearchScope scope) {
                return null;
            }
        };
    }

    public abstract PsiClass findClass(String qualifiedName, com.intellij.psi.search.GlobalSearchScope scope);
}
