// Stand-in for IntelliJ IDEA: an import statement in Java PSI.
package com.intellij.psi;

public interface PsiImportStatementBase extends PsiElement {
    boolean isOnDemand();

    PsiJavaCodeReferenceElement getImportReference();
}
