// Stand-in for IntelliJ IDEA: remembers chosen method overloads.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiMethod;

public class CompletionMemory {
    public static void registerChosenMethod(PsiMethod method, PsiCall call) {
    }
}
