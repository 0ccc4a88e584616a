// Stand-in for IntelliJ IDEA: the Java part of a global inspection run (usages searched after the graph is built).
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefMethod;
import com.intellij.psi.PsiReference;

public abstract class GlobalJavaInspectionContext {
    public interface UsagesProcessor {
        boolean process(PsiReference psiReference);
    }

    public abstract void enqueueMethodUsagesProcessor(RefMethod refMethod, UsagesProcessor p);
}
