/*
 * Keeps one listener attached to the active lookup for each completion process. When the current
 * completion differs from the remembered one, the old listener is detached and the new one
 * replaces it. When it is the same, the two listeners are merged and the merged one is reattached.
 * The process is held weakly, so this singleton does not keep it alive.
 */
package com.obrolin.intellij.common.completion;

import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.editor.Editor;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public enum CompletionsListenerHelper {
    INSTANCE;

    private WeakReference<CompletionProcess> currentProcess;
    private volatile CompletionsLookupListener currentListener;

    public final void registerLookupListener(@NotNull CompletionsLookupListener newLookupListener, @NotNull Editor editor) {
        final CompletionProcess newProcess = CompletionService.getCompletionService().getCurrentCompletion();
        final LookupEx lookup = LookupManager.getActiveLookup(editor);
        // With no active lookup, nothing is attached and the stored state stays unchanged.
        if (lookup == null) {
            return;
        }
        // A cleared weak reference yields null, so it counts as a different process unless
        // newProcess is also null.
        if (currentProcess == null || currentProcess.get() != newProcess) {
            if(currentListener!= null) {
                lookup.removeLookupListener(currentListener);
                currentListener = null;
            }
            currentProcess = new WeakReference<CompletionProcess>(newProcess);
            currentListener = newLookupListener;
            lookup.addLookupListener(currentListener);
        } else {
            if(currentListener!= null) {
                lookup.removeLookupListener(currentListener);
                currentListener = mergeListeners(currentListener, newLookupListener);
                lookup.addLookupListener(currentListener);
            }
        }
    }

    // The merge is done by the listener of the more specific class
    @NotNull
    private CompletionsLookupListener mergeListeners(@NotNull CompletionsLookupListener first, @NotNull CompletionsLookupListener second) {
        // Second does the merge only when its class is a strict subclass of first's. For example,
        // with first of class A and second of class B extending A, the call is
        // second.merge(first); with the same or unrelated classes, it is first.merge(second).
        if (first.getClass().isAssignableFrom(second.getClass()) && !second.getClass().isAssignableFrom(first.getClass())) {
            return second.merge(first);
        } else {
            return first.merge(second);
        }
    }
}
