/*
 * Wraps the editor's typed-character handler. The original handler runs first; then, for Java
 * files with no open lookup and the textual completions flag on, a text query is prefetched
 * through the mediator and the basic completion popup is requested if the position qualifies. The
 * whole step is timed through the performance collector, and its failures are logged rather than
 * propagated.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.TypedActionHandler;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import unnamed.TextualCompletionsFeatureFlag;

public class JavaTextualCompletionsAutoPopup implements TypedActionHandler {
  /**
   * May be null, in which case typing is handled only by this class.
   */
  private final TypedActionHandler origTypedActionHandler;
  private final JavaCompletionsMediator mediator;
  private final TextualCompletionsFeatureFlag textualCompletionsFeatureFlag;


  public JavaTextualCompletionsAutoPopup(TypedActionHandler origTypedActionHandler, JavaCompletionsMediator completionsMediator) {
    this.origTypedActionHandler = origTypedActionHandler;
    this.mediator = completionsMediator;
    this.textualCompletionsFeatureFlag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
  }

  @Override
  public void execute(@NotNull Editor editor, char charTyped, @NotNull DataContext dataContext) {
    if (origTypedActionHandler != null) {
      // Runs first so the typed character is already inserted when the caret offset is read below.
      origTypedActionHandler.execute(editor, charTyped, dataContext);
    }

    try {
      PerformanceStatisticsService.getCollector().started(this);
      PerformanceStatisticsService.getCollector().running(this);
      // The `finally` block still ends the timing on this early return and on the ones below.
      if (!textualCompletionsFeatureFlag.isOn()) {
        return;
      }

      PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
      if (psiFile == null || (!psiFile.getLanguage().isKindOf(JavaLanguage.INSTANCE))) {
        return;
      }

      // Nothing is prefetched or popped up while a lookup is already showing.
      if (LookupManager.getActiveLookup(editor) != null) return;
      final int caretOffset = editor.getCaretModel().getOffset();
      // After insertion the typed character is just before the caret. With the caret at 10, the
      // typed character is at 9 and the element looked up is the one at 8, just before it.
      final PsiElement focal = psiFile.findElementAt(caretOffset - 2);

      TypedActionJavaEditorContext typedActionEditorContext = new TypedActionJavaEditorContext(caretOffset, charTyped, editor, focal);

      if (mediator.shouldPrefetchTextCompletions(typedActionEditorContext)) {
        try {
          // The returned suggestions are discarded here.
          mediator.executeTextCompletionsQuery(typedActionEditorContext);
        } catch (IOException e) {
          // ignored
        } catch (Throwable e) {
          ObrolinUtils.LOG.warn("Error prefetching java textual completions", e);
        }
      }

      if (mediator.shouldAutoPopup(typedActionEditorContext)) {
        AutoPopupController.getInstance(psiFile.getProject()).autoPopupMemberLookup(editor, CompletionType.BASIC, null);
      }
    } catch (Throwable e) {
      ObrolinUtils.LOG.warn("Error handling typed action", e);
    } finally {
      PerformanceStatisticsService.getCollector().ended(this);
    }
  }
}
