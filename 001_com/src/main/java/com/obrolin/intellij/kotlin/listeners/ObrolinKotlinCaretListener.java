/*
 * Reacts to caret moves only while the assistant bridge reports itself alive, and drops events
 * without a project, during indexing, or in files whose language is not Kotlin or derived from it.
 * Events that pass hand the editor, project and new caret position to one MethodCompletion held by
 * the listener; added and removed carets are ignored.
 */
package com.obrolin.intellij.kotlin.listeners;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.kotlin.completion.method.MethodCompletion;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class ObrolinKotlinCaretListener implements CaretListener {

  /**
   * Looked up once by its "kotlin" ID; isKindOf accepts this language and any language built on
   * it.
   */
  private static final Language KOTLIN_LANGUAGE = Language.findLanguageByID("kotlin");
  /**
   * One instance serves every caret event this listener receives.
   */
  private final MethodCompletion methodCompletion = new MethodCompletion(com.obrolin.intellij.common.Language.KOTLIN);

  @Override
  public void caretPositionChanged(@NotNull CaretEvent e) {
    if (AssistantBridge.instance().isAlive()) {
      handleCaretPositionChanged(e);
    }
  }

  @Override
  public void caretAdded(@NotNull CaretEvent e) {}

  @Override
  public void caretRemoved(@NotNull CaretEvent e) {}

  private void handleCaretPositionChanged(@NotNull CaretEvent event) {
    final Editor editor = event.getEditor();
    final Project project = editor.getProject();

    if (project == null) {
      return;
    }

    final DumbService dumbService = DumbService.getInstance(project);
    // Indexing blocks index-based resolution, so the event is dropped rather than queued.
    if (dumbService.isDumb()) {
      return;
    }

    final PsiFile psiFile =
        PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    // A document with no PSI file gives null and is skipped, as are files in other languages.
    if (psiFile == null || !psiFile.getLanguage().isKindOf(KOTLIN_LANGUAGE)) {
      return;
    }

    methodCompletion.handleMethodCompletion(editor, project, event.getNewPosition());
  }
}
