// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSElement.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSElement extends PsiElement {
}
