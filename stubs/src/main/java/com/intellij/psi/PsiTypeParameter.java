// Stand-in for IntelliJ IDEA: a type parameter in Java PSI.
package com.intellij.psi;

public interface PsiTypeParameter extends PsiClass {
}
