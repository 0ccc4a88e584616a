// Stand-in for IntelliJ IDEA: creates JavaScript PSI from text.
package com.intellij.lang.javascript.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.lang.javascript.psi.JSExpression;

public class JSPsiElementFactory {
    // No parser here: text gives no expression.
    public static JSExpression createJSExpression(String text, PsiElement context) {
        return null;
    }
}
