/*
 * Extends the Java context-collecting visitor for Scala code: every element gets the Java handling
 * first, and Scala method invocations are also recorded, and flagged before-focal until the focal
 * element is visited.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.plugins.scala.lang.psi.api.expr.MethodInvocation;

public class ScalaContextCollectingVisitor extends JavaContextCollectingVisitor {

    /**
     * Scala invocations in visit order, kept apart from whatever the Java superclass collects.
     */
    private final Collection<MethodInvocation> invocations = new ArrayList<>();

    public ScalaContextCollectingVisitor(PsiElement focal, boolean ignoreScope) {
        super(focal, ignoreScope);
    }

    @Override
    public void visitElement(PsiElement element) {
        super.visitElement(element);
        if (element instanceof MethodInvocation) {
            invocations.add((MethodInvocation) element);
            if (!focalVisited)
                elementsBeforeFocal.add(element);
        }
    }

}
