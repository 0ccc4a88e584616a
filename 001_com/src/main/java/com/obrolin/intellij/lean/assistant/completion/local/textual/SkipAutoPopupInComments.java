/*
 * Completion confidence that stops the platform from skipping the completion auto-popup inside
 * Java comments. It applies only when comment completions are enabled in settings and the textual
 * completions flag is on for the file's project; otherwise it defers to other confidences.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;

import unnamed.TextualCompletionsFeatureFlag;

public class SkipAutoPopupInComments extends CompletionConfidence {

  private final TextualCompletionsFeatureFlag textualCompletionsFeatureFlag;

  public SkipAutoPopupInComments() {
    this.textualCompletionsFeatureFlag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
  }

  @NotNull
  @Override
  public ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
    // Unlike the other checks, the flag here is checked per project with `isOnFor`. The element
    // may be anywhere inside a comment, not only directly in it.
    if (ObrolinUtils.isEnableTextualCompletionsForComments()
      && textualCompletionsFeatureFlag.isOnFor(psiFile.getProject())
      && (PsiJavaPatterns.psiElement().inside(PsiComment.class).accepts(contextElement))) {
      return ThreeState.NO; // No, we don't skip the auto-popup
    }
    return ThreeState.UNSURE; // leave the decision to other confidences
  }
}
