// Stand-in for IntelliJ IDEA: the parameter-name hints pass.
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public class ParameterHintsPass {
    public static void syncUpdate(PsiElement element, Editor editor) {
    }
}
