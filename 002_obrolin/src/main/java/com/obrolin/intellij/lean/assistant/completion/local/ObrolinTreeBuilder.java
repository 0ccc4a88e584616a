/*
 * Builds an ObrolinNode tree mirroring the visited PSI elements: the stack's top is each new
 * node's parent, and the first element visited becomes root.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementVisitor;

import java.util.Stack;

public class ObrolinTreeBuilder extends PsiRecursiveElementVisitor {

    final Stack<ObrolinNode> stack = new Stack<>();
    ObrolinNode root;


    @Override
    public void visitElement(PsiElement element) {
        ObrolinNode current = new ObrolinNode(element);
        if (!stack.isEmpty()) {
            ObrolinNode previous = stack.peek();
            previous.addChild(current);
        } else {
            root = current;
        }
        // Pushed before recursing so children attach here, popped after so siblings share the
        // parent.
        stack.push(current);
        super.visitElement(element);
        stack.pop();
    }
}
