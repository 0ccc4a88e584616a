// Stand-in for IntelliJ IDEA: a file or folder as PSI.
package com.intellij.psi;

public interface PsiFileSystemItem extends PsiElement {
}
