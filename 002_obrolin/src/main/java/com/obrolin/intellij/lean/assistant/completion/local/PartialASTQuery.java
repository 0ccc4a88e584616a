/*
 * Chooses the root for a partial syntax tree around an element and converts that subtree with
 * ObrolinTreeBuilder.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;

public class PartialASTQuery {
    /**
     * Caps the upward walk, which counts the starting element itself, to bound work in deeply
     * nested code.
     */
    private static final int MAX_STEPS = 32;
    
    public static ObrolinNode make(PsiElement element){
        ObrolinTreeBuilder treeBuilder = new ObrolinTreeBuilder();
        PsiElement contextRoot = null;
        PsiElement lastCodeBlock = null, lastStatement = null;
        int numSteps = 0;
        // The walk stops at the first enclosing method. The block and statement trackers are
        // overwritten at each match, so they end at the outermost ones seen within the cap.
        for( PsiElement current = element; current != null && numSteps < MAX_STEPS; current = current.getParent(), ++numSteps ){
            if (current instanceof PsiMethod) {
                contextRoot = current;
                break;
            }
            else if( current instanceof PsiCodeBlock )
                lastCodeBlock = current;
            else if( current instanceof PsiStatement)
                lastStatement = current;
        }
        // With no method in reach, the outermost code block is preferred, then the outermost
        // statement.
        if( contextRoot == null ){
            if( lastCodeBlock != null )
                contextRoot = lastCodeBlock;
            else
                contextRoot = lastStatement;
        }
        // If no candidate is found, nothing is visited and the builder's root is returned as it
        // is.
        if( contextRoot != null )
            treeBuilder.visitElement(contextRoot);
        return treeBuilder.root;
    }
}
