// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSParameter.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSParameter extends JSVariable {
    PsiElement getTypeElement();
}
