/*
 * Picks the visitor type from the language of the method element: Scala methods get the Scala
 * subclass, and anything else gets the Java visitor.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.psi.PsiElement;

public class ContextCollectingVisitorMaker {
    public static JavaContextCollectingVisitor make(PsiElement method, PsiElement focal, boolean ignoreScope) {
        if (PsiUtils.isScalaElement(method)) {
            return new ScalaContextCollectingVisitor(focal, ignoreScope);
        } else {
            return new JavaContextCollectingVisitor(focal, ignoreScope);
        }
    }
}
