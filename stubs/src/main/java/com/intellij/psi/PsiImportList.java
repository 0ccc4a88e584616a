// Stand-in for IntelliJ IDEA: a file's import list in Java PSI.
package com.intellij.psi;

public interface PsiImportList extends PsiElement {
    PsiImportStatementBase[] getAllImportStatements();

    PsiImportStatementBase findSingleImportStatement(String name);
}
