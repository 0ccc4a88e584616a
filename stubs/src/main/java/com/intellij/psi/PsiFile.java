// Stand-in for IntelliJ IDEA: a source file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    VirtualFile getVirtualFile();

    PsiElement findElementAt(int offset);
}
