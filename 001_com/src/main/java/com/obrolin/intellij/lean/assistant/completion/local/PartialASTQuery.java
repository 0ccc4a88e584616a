/*
 * Builds a partial syntax tree around an element. It walks up at most MAX_STEPS parents to find
 * the enclosing method, visits that node with an ObrolinTreeBuilder, and returns the builder's
 * root.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;

public class PartialASTQuery {

  private static final int MAX_STEPS = 32;

  public static ObrolinNode make(PsiElement element) {
    ObrolinTreeBuilder builder = new ObrolinTreeBuilder();

    PsiElement currentElement = element;
    PsiElement methodElement = null;
    PsiElement codeBlock = null;
    PsiElement statementBlock = null;
    int iterations = 0;

    while (currentElement != null && iterations < MAX_STEPS) {
      if (currentElement instanceof PsiMethod) {
        methodElement = currentElement;
        break;
      }

      if (currentElement instanceof PsiCodeBlock) {
        codeBlock = currentElement;
      } else if (currentElement instanceof PsiStatement) {
        statementBlock = currentElement;
      }

      currentElement = currentElement.getParent();
      iterations++;
    }

    // With no method within 32 steps, the outermost code block seen is used, then the outermost
    // statement; if neither was seen, the root is returned unvisited.
    if (methodElement == null) {
      if (codeBlock != null) {
        methodElement = codeBlock;
      } else {
        methodElement = statementBlock;
      }
    }

    if (methodElement != null) {
      builder.visitElement(methodElement);
    }

    return builder.root;
  }
}
