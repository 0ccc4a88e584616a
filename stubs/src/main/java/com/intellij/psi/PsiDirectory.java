// Stand-in for IntelliJ IDEA: a folder as PSI.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
}
