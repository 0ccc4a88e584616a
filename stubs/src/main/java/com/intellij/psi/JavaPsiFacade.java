// Stand-in for IntelliJ IDEA: the entry to Java PSI of a project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class JavaPsiFacade {
    public static PsiElementFactory getElementFactory(Project project) {
        return null;
    }
}
