/*
 * Java editor context whose position checks match `focal` against PSI patterns: an annotation's
 * name, a declared variable, field or parameter name, or an element right after an `=` leaf.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.intellij.codeInsight.completion.JavaMemberNameCompletionContributor;
import com.intellij.openapi.editor.Editor;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiParameter;

import org.jetbrains.annotations.Nullable;

public class ContributorJavaEditorContext extends AbstractJavaEditorContext {


  public ContributorJavaEditorContext(int caretOffset, char charTyped, Editor editor, @Nullable PsiElement focal, boolean completionActive) {
    super(caretOffset, editor, charTyped, focal, completionActive);
  }

  @Override
  public boolean isPossiblyAnnotationStart() {
    // Accepts an identifier whose grandparent is an annotation. For example, the name in `@Over`
    // sits under a reference element inside the annotation.
    final ElementPattern annotationStartPattern = PlatformPatterns.psiElement(PsiIdentifier.class)
      .withSuperParent(2, PsiAnnotation.class);
    return annotationStartPattern.accepts(focal);
  }

  @Override
  public boolean isPossiblyName() {
    // Accepts the declaring identifier of a local variable, field or parameter, excluding
    // identifiers inside type parameter lists.
    final ElementPattern<PsiIdentifier> pattern =
      PlatformPatterns.psiElement(PsiIdentifier.class)
        .andNot(JavaMemberNameCompletionContributor.INSIDE_TYPE_PARAMS_PATTERN)
        .withParent(
          StandardPatterns.or(
            PlatformPatterns.psiElement(PsiLocalVariable.class),
            PlatformPatterns.psiElement(PsiField.class),
            PlatformPatterns.psiElement(PsiParameter.class)));
    if (pattern.accepts(focal)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isPossiblyAssignment() {
    // True when the leaf before `focal` is `=`, as with the element following `int x =`.
    return PlatformPatterns.psiElement().afterLeaf("=").accepts(focal);
  }
}
