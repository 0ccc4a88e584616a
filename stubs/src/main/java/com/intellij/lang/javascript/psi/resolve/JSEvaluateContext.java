// Stand-in for IntelliJ IDEA: the context of a type evaluation.
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiFile;

public class JSEvaluateContext {
    public JSEvaluateContext(PsiFile file) {
    }
}
