// Stand-in for IntelliJ IDEA: evaluates the types of elements.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;

public class JSTypeEvaluator {
    // No type checker here: no element has an evaluated type.
    public static JSTypeEvaluationResult getElementType(PsiElement element) {
        return null;
    }
}
