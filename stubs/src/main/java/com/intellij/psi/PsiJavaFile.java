// Stand-in for IntelliJ IDEA: a Java source file in PSI.
package com.intellij.psi;

public interface PsiJavaFile extends PsiFile {
    String getPackageName();

    PsiImportList getImportList();

    PsiClass[] getClasses();
}
