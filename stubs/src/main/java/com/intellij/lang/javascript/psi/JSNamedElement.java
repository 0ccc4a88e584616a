// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSNamedElement.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

public interface JSNamedElement extends PsiNamedElement, JSElement {
}
