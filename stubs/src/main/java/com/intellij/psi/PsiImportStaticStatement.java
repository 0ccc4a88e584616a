// Stand-in for IntelliJ IDEA: a static import statement in Java PSI.
package com.intellij.psi;

public interface PsiImportStaticStatement extends PsiImportStatementBase {
}
