/*
 * Turns each caret move into a background search while one static switch is on. enableListeners
 * and disableListeners flip that switch for every editor at once. From the caret offset it finds
 * the PSI element of the editor's file and asks PsiUtils for a generalized query. If there is a
 * query, it hands it to a passive SearchTask tied to that editor.
 */
package com.obrolin.intellij.listeners;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.tasks.SearchTask;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Contextual search: while enabled, each caret move searches, in the background, for the code
 * under the caret.
 */
public class ObrolinCaretListener implements CaretListener {
    /**
     * Volatile, so a toggle made on one thread is seen by the next caret event. It starts false,
     * so nothing is searched until enableListeners is called.
     */
    private static volatile boolean enabled;

    public static void enableListeners() {
        enabled = true;
    }

    public static void disableListeners() {
        enabled = false;
    }

    @Override
    public void caretPositionChanged(@NotNull CaretEvent event) {
        Editor editor = event.getEditor();
        Project project = editor.getProject();
        // An editor with no project, such as one outside any project, never triggers a search.
        if (!enabled || project == null) {
            return;
        }
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        PsiElement element = file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
        String query = element == null ? null : PsiUtils.getGeneralizedQuery(element);
        // A null at any step (no PSI file, no element at the offset, no query) ends the event
        // quietly.
        if (query != null) {
            ApplicationManager.getApplication().executeOnPooledThread(new SearchTask(project, query, editor));
        }
    }
}
