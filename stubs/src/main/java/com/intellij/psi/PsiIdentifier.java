// Stand-in for IntelliJ IDEA: an identifier in Java PSI.
package com.intellij.psi;

public interface PsiIdentifier extends PsiJavaToken {

    int getStartOffsetInParent();
}
