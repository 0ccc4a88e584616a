// Stand-in for IntelliJ IDEA: a PSI element not backed by a file.
package com.intellij.psi.impl.light;

public abstract class LightElement implements com.intellij.psi.PsiElement {
}
