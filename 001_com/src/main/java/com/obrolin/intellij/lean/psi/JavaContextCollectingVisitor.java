/*
 * Walks a PSI tree and gathers calls, non-primitive fields and in-scope non-primitive variables
 * around a focal element. It also records which of them were entered before the focal element was
 * reached. Callers run the visitor over a tree and then read the collections.
 * getResolvedInvocations turns the calls into XRefItems marked as before or after the focal
 * element.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JavaContextCollectingVisitor extends PsiRecursiveElementVisitor {

  private static final int MAX_DEEP_LEVEL = 100;
  @NotNull
  private final Collection<PsiCallExpression> invocations = new ArrayList<>();
  private final Collection<PsiField> fields = new LinkedHashSet<>();
  private final Collection<PsiVariable> variables = new LinkedHashSet<>();
  /**
   * An element that encloses the focal is entered before it, so such a field or variable counts as
   * before the focal.
   */
  protected final Set<PsiElement> elementsBeforeFocal = new HashSet<>();
  private final PsiElement focal;
  protected boolean focalVisited;
  protected boolean ignoreScope;
  private int levelCounter = 0;


  public JavaContextCollectingVisitor(PsiElement focal, boolean ignoreScope) {
    this.focal = focal;
    this.ignoreScope = ignoreScope;
  }

  @Override
  public void visitElement(PsiElement element) {
    try {
      levelCounter++;
      // At depth 100 the element and its whole subtree are skipped. The finally block still
      // decrements, so the counter stays balanced.
      if (levelCounter >= MAX_DEEP_LEVEL) {
        return;
      }

      if (element == focal) {
        focalVisited = true;
      }
      // Captured before the children are visited, so only the state on entry decides whether this
      // element counts as before the focal.
      boolean thisVisited = focalVisited;
      super.visitElement(element);
      if (!element.isValid()) {
        return;
      }
      // Passing false for strict makes isAncestor also match the element itself, so both the focal
      // call and any call enclosing it are skipped.
      if (element instanceof PsiCallExpression && !PsiTreeUtil.isAncestor(element, focal, false)) {
        invocations.add((PsiCallExpression) element);
        if (!thisVisited) {
          elementsBeforeFocal.add(element);
        }
      } else if (element instanceof PsiVariable && !PsiUtils.isPrimitiveType(((PsiVariable) element).getType())) {
        if (element instanceof PsiField) {
          fields.add((PsiField) element);
          if (!thisVisited) {
            elementsBeforeFocal.add(element);
          }
        } else {
          PsiElement codeBlock = PsiUtil.getVariableCodeBlock((PsiVariable) element, null);
          // Locals and parameters are kept only when their code block strictly encloses the focal,
          // unless ignoreScope is set.
          if (ignoreScope || PsiTreeUtil.isContextAncestor(codeBlock, focal, true)) {
            variables.add((PsiVariable) element);
            if (!thisVisited) {
              elementsBeforeFocal.add(element);
            }
          }
        }
      }
    } finally {
      levelCounter--;
    }
  }

  public boolean isBeforeFocal(PsiElement element) {
    return elementsBeforeFocal.contains(element);
  }

  @NotNull
  public Collection<XRefItem> getResolvedInvocations() {
    // Collecting into a set merges equal XRefItems and loses call order; items with no method name
    // are dropped.
    Collection<XRefItem> res = invocations.stream()
            .map(call -> new XRefItemBuilder().withPsiCallExpression(call).withBeforeFocal(isBeforeFocal(call)).make())
            .filter(it -> it.getMethodName() != null)
            .collect(Collectors.toSet());
    return res;
  }

  @NotNull
  public Collection<PsiField> getCollectedFields() {
    return fields;
  }

  @NotNull
  public Collection<PsiVariable> getCollectedVariables() {
    return variables;
  }

}
