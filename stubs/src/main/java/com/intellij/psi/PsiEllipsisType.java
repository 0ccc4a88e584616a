// Stand-in for IntelliJ IDEA: a varargs type in Java PSI.
package com.intellij.psi;

public class PsiEllipsisType extends PsiArrayType {
    public PsiEllipsisType(PsiType componentType) {
        super(componentType);
    }
}
