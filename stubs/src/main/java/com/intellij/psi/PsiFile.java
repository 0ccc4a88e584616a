// Stand-in for IntelliJ IDEA: a source file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    VirtualFile getVirtualFile();

    PsiElement findElementAt(int offset);

    /**
     * Null by default; IntelliJ finds the reference there.
     */
    default PsiReference findReferenceAt(int offset) {
        return null;
    }

    default com.intellij.openapi.fileTypes.FileType getFileType() {
        return null;
    }

    default com.intellij.psi.search.GlobalSearchScope getResolveScope() {
        return com.intellij.psi.search.GlobalSearchScope.allScope(getProject());
    }
}
