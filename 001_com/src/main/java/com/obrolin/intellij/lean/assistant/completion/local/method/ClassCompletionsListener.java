/*
 * Listens to completion popups and, when a Java class reference whose element is a PsiClass is
 * chosen, starts a prefetch of method completions for that class. One of two paths is taken. With
 * the non-blocking feature enabled, the query builder is created and run through
 * NonBlockingQueryBuilder and failures are logged as warnings. Otherwise the builder is created on
 * the calling thread and the prefetch runs on a pooled thread. Cancelling the popup or moving the
 * selection does nothing.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.NonBlockingQueryBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ClassCompletionsListener implements LookupListener {
    /**
     * A single MethodCompletion configured for Java is created per listener and used for every
     * selection it handles.
     */
    private final MethodCompletion methodCompletion;

    public ClassCompletionsListener(){
        methodCompletion = new MethodCompletion(Language.JAVA);
    }

    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        //prefetch completions for the selected class
        LookupElement item = event.getItem();
        if(item instanceof JavaPsiClassReferenceElement) {
            final PsiElement element = item.getPsiElement();
            if (element instanceof PsiClass) {
                // Requests are coalesced under this listener's class as the equality key, and the
                // query builder supplier runs inside the non-blocking builder rather than on the
                // calling thread.
                if (ObrolinUtils.useNonBlockingFeature()) {
                    //In order not to fetch the same methods
                    NonBlockingQueryBuilder.create(() -> methodCompletion.getQueryEventBuilder(element, true),
                         event.getLookup().getProject())
                        .withEditor(event.getLookup().getEditor())
                        .withCoalesceEquality(ClassCompletionsListener.class)
                        .buildAndRun(eventBuilder -> methodCompletion.executePrefetchQuery(eventBuilder, event.getLookup().getProject()),
                                     e -> ObrolinUtils.LOG.warn("Failed to execute prefetch method query for class", e), true);
                } else {
                    // In this path a null builder means no prefetch is scheduled; otherwise only
                    // the query itself is moved to a pooled thread.
                    final QueryEventBuilder queryEventBuilder = methodCompletion.getQueryEventBuilder(element, true);
                    if (queryEventBuilder != null) {
                        ApplicationManager.getApplication()
                            .executeOnPooledThread(() -> methodCompletion.executePrefetchQuery(queryEventBuilder, event.getLookup().getProject()));
                    }
                }
            }
        }
    }

    @Override
    public void lookupCanceled(@NotNull LookupEvent event) {
        //do nothing
    }

    @Override
    public void currentItemChanged(@NotNull LookupEvent event) {
        //do nothing
    }
}
