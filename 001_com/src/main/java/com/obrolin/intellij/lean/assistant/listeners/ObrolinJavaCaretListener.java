package com.obrolin.intellij.lean.assistant.listeners;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.FileAndDocumentExtractor;
import com.obrolin.intellij.lean.assistant.completion.local.SentenceCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.methodParameter.MethodParameterCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.newline.NewLineCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.typeParameter.TypeParameterCompletion;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prefetches Java completions on each caret move. It is skipped while muted, while indexing, for
 * non-Java files, and while the user keeps typing within the same word.
 */
public class ObrolinJavaCaretListener implements CaretListener {
    private static volatile CaretEvent latestEvent;

    private final NewLineCompletion newLineCompletion = new NewLineCompletion();
    private final MethodCompletion methodCompletion = new MethodCompletion(Language.JAVA);
    private final MethodParameterCompletion methodParameterCompletion = new MethodParameterCompletion();
    private final TypeParameterCompletion typeParameterCompletion = new TypeParameterCompletion();

    /**
     * Static, so this state is shared across all instances and editors: was the last one-character
     * advance onto an identifier character?
     */
    private static boolean insideWord = false;
    private static int prefetchesCount = 0;
    private static boolean isMuted;

    @Nullable
    private PsiElement lastElement;

    /**
     * While muted, caret moves are still stored in latestEvent but start no prefetch.
     */
    public static void mute() {
        isMuted = true;
    }

    public static void unmute() {
        isMuted = false;
    }

    @Override
    public void caretPositionChanged(@NotNull CaretEvent e) {
        // ended() runs in finally so the collector's span closes even when a handler throws.
        try {
            PerformanceStatisticsService.getCollector().started(this);
            PerformanceStatisticsService.getCollector().running(this);

            if (AssistantBridge.instance().isAlive()) {
                handleCaretPositionChanged(e);
            }
        } finally {
            PerformanceStatisticsService.getCollector().ended(this);
        }
    }

    @Override
    public void caretAdded(@NotNull CaretEvent e) {
    }

    @Override
    public void caretRemoved(@NotNull CaretEvent e) {
    }

    private void handleCaretPositionChanged(@NotNull CaretEvent event) {
        // Stored before the mute check, so it holds the newest event even while muted.
        latestEvent = event;

        long start = System.currentTimeMillis();
        if (isMuted) {
            return;
        }
        ObrolinUtils.LOG.debug("handleCaretPositionChanged start.");

        FileAndDocumentExtractor extractor = new FileAndDocumentExtractor(event);

        if (!extractor.extract()) {
            return;
        }

        Project project = extractor.getProject();
        Editor editor = extractor.getEditor();
        PsiFile file = extractor.getFile();
        if (file != null && file.getLanguage().is(JavaLanguage.INSTANCE)) {
            // Completions are not run while the IDE is indexing (dumb mode).
            if (DumbService.getInstance(project).isDumb()) {
                return;
            }
            if (isSameWord(event, editor)) {
                return;
            }
            // Counts only the moves that reach the completion handlers below.
            prefetchesCount++;
            SentenceCompletion.INSTANCE.handleSentenceCompletion(editor, project, event.getNewPosition(), event.getOldPosition());
            newLineCompletion.handleNewLineCompletion(editor, project, event.getNewPosition());
            methodCompletion.handleMethodCompletion(editor, project, event.getNewPosition());
            methodParameterCompletion.handleMethodCompletion(editor, project, event.getNewPosition());
            typeParameterCompletion.handleTypeParameterCompletion(editor, project, event.getNewPosition());

            ObrolinUtils.LOG.debug("handleCaretPositionChanged: took " + ((System.currentTimeMillis() - start) + " millis."));
        }
    }

    /**
     * Returns true only for the second and later identifier characters typed one after another,
     * each moving the caret by one. Any other move resets the run.
     */
    private boolean isSameWord(@NotNull CaretEvent event, @NotNull Editor editor) {
        if (!ObrolinUtils.isSkipPrefetchOnSameWordEnabled()) {
            return false;
        }

        int oldOffset = editor.logicalPositionToOffset(event.getOldPosition());
        // After typing, the caret sits one past the new character. For example, old offset 10 and
        // new offset 11 give 10, and charAt(10) is the character just typed.
        int currentOffset = editor.logicalPositionToOffset(event.getNewPosition()) - 1;

        //if the caret did not advance by exactly one character, it is not typing within the same word
        if (oldOffset != currentOffset) {
            return false;
        }

        //handle editing inside of a word
        if (currentOffset >= 0) {
            char currentChar = editor.getDocument().getCharsSequence().charAt(currentOffset);
            if (Character.isJavaIdentifierPart(currentChar)) {
                // The first identifier character after a non-identifier still prefetches; later
                // ones skip.
                if (insideWord) return true;

                insideWord = true;
            } else {
                insideWord = false;
            }
        } else {
            insideWord = false;
        }

        return false;
    }

    protected static int getPrefetchesCount() {
        return prefetchesCount;
    }

    protected static void resetPrefetchesCount() {
        prefetchesCount = 0;
    }
}
