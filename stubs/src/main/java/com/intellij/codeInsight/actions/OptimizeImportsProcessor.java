// Stand-in for IntelliJ IDEA: the optimize-imports command.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class OptimizeImportsProcessor {
    public OptimizeImportsProcessor(Project project, PsiFile file) {
    }

    public void runWithoutProgress() {
    }
}
