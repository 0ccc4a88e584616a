// Stand-in for IntelliJ IDEA: JavaScript PSI helpers.
package com.intellij.lang.javascript.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.lang.javascript.psi.JSFunctionItem;

public class JSPsiImplUtils {
    /**
     * Ignores context and checkCalls, unlike the IDE.
     */
    public static JSFunctionItem calculatePossibleFunction(PsiElement element, PsiElement context, boolean checkCalls) {
        return element instanceof JSFunctionItem ? (JSFunctionItem) element : null;
    }
}
