// Stand-in for IntelliJ IDEA: Java code style: imports and names.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class JavaCodeStyleManager {
    public static JavaCodeStyleManager getInstance(Project project) {
        return project.getService(JavaCodeStyleManager.class);
    }

    public abstract PsiElement shortenClassReferences(PsiElement element);

    public abstract boolean addImport(com.intellij.psi.PsiJavaFile file, com.intellij.psi.PsiClass refClass);
}
