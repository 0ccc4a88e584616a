/*
 * Completion provider for the expression after a return keyword. It matches the leaf right after
 * return whose grandparent is a return statement, and uses the enclosing return statement as the
 * query element. It also answers true to appendSemicolon.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ReturnCompletionProvider extends BaseCompletionProvider {

  /**
   * withSuperParent(2, ...) requires the leaf's grandparent to be the return statement; in return
   * fo| the identifier sits in a reference expression inside that statement.
   */
  private static final PsiElementPattern.Capture<PsiElement> RETURN_EXPRESSION =
          PlatformPatterns.psiElement().afterLeaf(PlatformPatterns.psiElement(JavaTokenType.RETURN_KEYWORD)).withSuperParent(2, PsiReturnStatement.class);

  @Override
  protected ElementPattern<? extends PsiElement> getPlacePattern() {
    return RETURN_EXPRESSION;
  }

  @Override
  protected Optional<PsiElement> getElementForQuery(CompletionParameters parameters) {
    // Empty when no return statement encloses the position, so no query element is offered.
    return Optional.ofNullable(PsiTreeUtil.getParentOfType(parameters.getPosition(), PsiReturnStatement.class));
  }

  @Override
  protected boolean appendSemicolon() {
    return true;
  }
}
