// Stand-in for IntelliJ IDEA: a project's PSI.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class PsiManager {
    public abstract Project getProject();

    public com.intellij.psi.PsiDirectory findDirectory(com.intellij.openapi.vfs.VirtualFile file) {
        return null;
    }
}
