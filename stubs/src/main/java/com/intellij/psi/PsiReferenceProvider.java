// Stand-in for IntelliJ IDEA: makes references for elements.
package com.intellij.psi;

public abstract class PsiReferenceProvider {
}
