/*
 * After the caret moves, checks whether the character just before it is one of the contributor's
 * trigger characters. If it is, it waits for the document to be committed, finds the PSI element
 * at that offset and, only when the element lies inside a method, queries new-line completions on
 * a pooled thread. The query is built under a read action and then fetched with a five-second
 * limit, and either the result or the timeout is reported through CompletionEvents.
 * executeNewLineAction is shared with NewLineCompletionProvider, which passes its own action, and
 * errors on both paths are logged rather than thrown.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class NewLineCompletion {
    private static final long MAX_WAITING_TIME_MILLIS = 5000; // 5 secs
    public void handleNewLineCompletion(Editor editor, Project project, LogicalPosition newPosition) {
        try {
            // Subtracting one points at the character just before the caret, so a caret at offset
            // 10 examines the character at offset 9.
            int currentOffset = editor.logicalPositionToOffset(newPosition) - 1;
            CharSequence charSequence = editor.getDocument().getCharsSequence();
            // Rejects a caret at the very start of the document, which gives offset -1, and any
            // position past the end of the text before charAt is called.
            if (currentOffset < 0 || currentOffset >= charSequence.length()) return;
            char currentChar = charSequence.charAt(currentOffset);
            if (!NewLineCompletionContributor.PATTERNS_CHARS.contains(String.valueOf(currentChar))) return;

            // performForCommittedDocument defers the lookup until PSI matches the document text,
            // so findElementAt sees the character just typed; the start time is taken only when
            // the action runs, so the reported duration excludes the wait for the commit.
            PsiDocumentManager.getInstance(project).performForCommittedDocument(editor.getDocument(), () ->
                    executeNewLineAction(project, editor.getDocument(), currentOffset,element -> queryAndNotify(editor, project, element, System.currentTimeMillis())));
        }
        catch (RuntimeException re) {
            ObrolinUtils.LOG.warn("Unexpected error while handling new line completion", re);
        }
    }
    /**
     * Runs the action synchronously on the calling thread, and only when the document has a PSI
     * file, an element exists at the offset and that element has an enclosing PsiMethod; otherwise
     * it does nothing.
     */
    void executeNewLineAction(Project project, Document document, int offset, Consumer<PsiElement> action) {
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (psiFile != null) {
            PsiElement element = psiFile.findElementAt(offset);
            if (element != null && PsiTreeUtil.getParentOfType(element, PsiMethod.class) != null) {
                action.accept(element);
            }
        }

    }
    /**
     * Returns at once, and all querying happens on a pooled thread; elementStr is taken beforehand
     * and reused in both the result event and the timeout event.
     */
    public void queryAndNotify(Editor editor, Project project, @NotNull PsiElement element, long startTime) {
        String elementStr = element.toString();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // Building the query reads PSI, so it runs inside a read action; a disposed editor
                // yields null and no query is sent.
                QueryEventBuilder qeb = ApplicationManager.getApplication().runReadAction((Computable<QueryEventBuilder>) () -> {
                    if (editor.isDisposed()) {
                        ObrolinUtils.LOG.warn("Editor was disposed. Not building query.");
                        return null;
                    }
                    return NewLineCompletionGetter.makeQuery(element, true);
                });
                // The editor can be disposed between the read action and here, and in that case no
                // request is made and no event is sent.
                if (editor.isDisposed()) return;
                try {
                    if (qeb != null) {
                        // Blocks this pooled thread for at most MAX_WAITING_TIME_MILLIS.
                        Completions<NewLineCompletionBean> newLineCompletions = NewLineCompletionGetter.getCompletions(qeb, MAX_WAITING_TIME_MILLIS);
                        // When the response has no completions, an empty list is reported in place
                        // of whatever getCompletions would return.
                        List<NewLineCompletionBean> completions = newLineCompletions.hasCompletions() ? newLineCompletions.getCompletions() : Collections.emptyList();
                        CompletionEvents.gotResult(ProviderKind.NEW_LINE, project, qeb.getPayload(), completions, elementStr,
                                System.currentTimeMillis() - startTime, newLineCompletions.getMeasurementValue(), Language.JAVA, (String) null);
                    }
                } catch (QueryTimeoutException e) {
                    ObrolinUtils.LOG.warn("Timeout in getting new line completions.");
                    // The timeout event carries the configured limit rather than the measured
                    // elapsed time, together with the exception's cache-hit flag.
                    CompletionEvents.gotTimeout(project, ProviderKind.NEW_LINE, "Query", qeb == null ? null : qeb.getPayload(), elementStr, MAX_WAITING_TIME_MILLIS, e.isCacheHit(), Language.JAVA);
                }
            } catch (PsiInvalidElementAccessException invalidElementAccessException) {
                // Logged apart from other runtime errors, for example when the element is
                // invalidated by further edits before the read action runs.
                ObrolinUtils.LOG.warn("Error in new line completion: failed handling PSI element.", invalidElementAccessException);
            } catch (RuntimeException re) {
                ObrolinUtils.LOG.warn("Error in new line completion.", re);
            }
        });
    }
}
