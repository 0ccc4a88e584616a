// Stand-in for IntelliJ IDEA: an enum constant in Java PSI.
package com.intellij.psi;

public interface PsiEnumConstant extends PsiField {
}
