// Stand-in for IntelliJ IDEA: a wildcard type in Java PSI.
package com.intellij.psi;

public abstract class PsiWildcardType extends PsiType {
    public abstract PsiType getBound();
}
