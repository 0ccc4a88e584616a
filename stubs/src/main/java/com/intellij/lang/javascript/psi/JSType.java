// Stand-in for IntelliJ IDEA: a type in the JavaScript plug-in's type system.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSType {
    PsiElement getSourceElement();

    String getTypeText();

    String getResolvedTypeText();

    boolean isTypeScript();

    JSRecordType asRecordType();
}
