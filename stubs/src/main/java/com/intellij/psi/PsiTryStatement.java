// Stand-in for IntelliJ IDEA: a try statement in Java PSI.
package com.intellij.psi;

public interface PsiTryStatement extends PsiStatement {
    PsiParameter[] getCatchBlockParameters();
}
