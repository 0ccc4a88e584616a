/*
 * Reacts to caret moves by running three local completion handlers in a fixed order: sentence,
 * then new-line, then method completion. Each handler gets the editor, the project and the new
 * caret position. Work happens only while the assistant bridge reports alive, the listener is not
 * muted, the editor has a project and the IDE is not in dumb mode. Muting is static, so mute() and
 * unmute() affect every instance at once. Carets being added or removed trigger nothing.
 */
package com.obrolin.intellij.lean.assistant.listeners;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.local.SentenceCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.newline.NewLineCompletion;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinAssistantCaretListener implements CaretListener {

    @SuppressWarnings("unused")
    private static volatile CaretEvent latestEvent;
    private final NewLineCompletion newLineCompletion = new NewLineCompletion();
    private final MethodCompletion methodCompletion = new MethodCompletion();
    /**
     * Static, so a single mute() call silences every listener instance; it is checked at the start
     * of each handling pass.
     */
    private static boolean isMuted;
    @SuppressWarnings("unused")
    @Nullable
    private PsiElement lastElement;

    public static void mute() {
        isMuted = true;
    }

    public static void unmute() {
        isMuted = false;
    }

    @Override
    public void caretPositionChanged(@NotNull CaretEvent e) {
        if (AssistantBridge.instance().isAlive()) {
            handleCaretPositionChanged(e);
        }
    }

    @Override
    public void caretAdded(CaretEvent caretEvent) {
    }

    @Override
    public void caretRemoved(CaretEvent caretEvent) {
    }

    /**
     * Any early return skips all three handlers. Only sentence completion also receives the old
     * position.
     */
    private void handleCaretPositionChanged(@NotNull CaretEvent event) {
        latestEvent = event;

        long startTime = System.currentTimeMillis();
        if (isMuted) {
            return;
        }
        ObrolinUtils.LOG.debug("handleCaretPositionChanged start.");
        Editor editor = event.getEditor();
        Project project = editor.getProject();
        if (project == null) {
            ObrolinUtils.LOG.debug("handleCaretPositionChanged: No project.");
            return;
        }
        DumbService dumbService = DumbService.getInstance(project);
        // In dumb mode the indexes are being rebuilt, so index-based PSI lookups are unavailable;
        // the move is dropped rather than queued.
        if (dumbService.isDumb()) {
            ObrolinUtils.LOG.debug("handleCaretPositionChanged: Dumb service.");
            return;
        }
        SentenceCompletion.INSTANCE.handleSentenceCompletion(editor, project, event.getNewPosition(), event.getOldPosition());
        newLineCompletion.handleNewLineCompletion(editor, project, event.getNewPosition());
        methodCompletion.handleMethodCompletion(editor, project, event.getNewPosition());
        ObrolinUtils.LOG.debug("handleCaretPositionChanged: took " + (System.currentTimeMillis() - startTime) + " millis.");
    }
}
