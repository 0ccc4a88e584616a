/*
 * Chooses a collector for a focal: compiled elements get the recursive PSI visitor and all others
 * the Java walking visitor, with the same arguments.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;

public class ContextCollectingVisitorMaker {
    public static ContextCollector make(final PsiElement focal, boolean ignoreScope) {
        if (focal instanceof PsiCompiledElement) {
            return new ContextCollectingPsiVisitor(focal, ignoreScope);
        } else {
            return new ContextCollectingJavaWalkingVisitor(focal, ignoreScope);
        }
    }
}
