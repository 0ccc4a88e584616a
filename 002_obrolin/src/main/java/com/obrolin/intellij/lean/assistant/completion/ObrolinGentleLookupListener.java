/*
 * Reacts to completion popup events (item selected, lookup canceled, current item changed) without
 * showing anything in the UI. Each event that has an item is recorded as the latest event, then
 * handled on a pooled thread, where a read action resolves the item's PSI element to a
 * cross-reference suggestion stamped with the lookup's original start offset and returns a query
 * builder. Because later events overwrite the shared latest event, work for an older event stops
 * at each checkpoint, and a builder is fired only if it is non-null and its event is still the
 * newest.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefResolver;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNewExpression;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.scala.lang.completion.lookups.ScalaLightKeyword;

/**
 * This Lookup Listener <b>DOES NOT TRIGGER ANY POPUP/RENDERING IN THE UI<b/>
 */
public class ObrolinGentleLookupListener implements LookupListener {

    /**
     * Static and volatile: shared by all listener instances and written on the event side while
     * pooled threads read it, so each task can see whether a newer event replaced its own.
     */
    private static volatile LookupEvent latestEvent;

    /**
     * True only for a non-interface class whose trigger element's context has a new-expression as
     * parent, meaning the completion constructs an instance.
     */
    private static boolean isAfterNew(PsiElement elem, @NotNull PsiElement triggerItem) {
        if (elem instanceof PsiClass && !((PsiClass) elem).isInterface()) {
            PsiElement context = triggerItem.getContext();
            if (null != context) {
                return context.getParent() instanceof PsiNewExpression;
            }
        }

        return false;
    }

    // check if latest triggered lookup event is current event
    private static boolean isLatestEvent(LookupEvent event) {
        // Compares by reference, so only the very same event object counts.
        return event == latestEvent;
    }

    /**
     * Recognises Scala keyword items, which are skipped before any pooled work starts.
     */
    private static boolean isTrivialScalaElement(@Nullable LookupElement item) {
        return item != null
                && PsiUtils.isScalaElement(item.getPsiElement())
                && (item.getPsiElement() instanceof ScalaLightKeyword);
    }

    public void itemSelected(LookupEvent lookupEvent) {
        LookupElement item = lookupEvent.getItem();
        if (item != null) {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener itemSelected =>" + item.getPsiElement());

            // Passes the file and the element at the lookup's original start, not at the selected
            // item's position.
            asyncHandleItem("/completionItemSelected", item, lookupEvent.getLookup().getPsiFile(),
                    getPsiElementAtCurrentPosition(lookupEvent), lookupEvent);
        } else {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener itemSelected " + lookupEvent);
        }
    }

    @Nullable
    private PsiElement getPsiElementAtCurrentPosition(LookupEvent lookupEvent) {
        // Null is returned when the lookup has no file, or when finding the element throws an
        // illegal state or argument, which is logged.
        PsiElement element = null;
        try {
            PsiFile file = lookupEvent.getLookup().getPsiFile();
            if (null == file) {
                return null;
            }
            int offset = getOffset(lookupEvent);
            element = file.findElementAt(offset);
        } catch (IllegalStateException | IllegalArgumentException e) {
            ObrolinUtils.LOG.warn("Internal Error", e);
        }
        return element;
    }

    private int getOffset(LookupEvent lookupEvent) {
        // The offset is where the lookup originally started.
        return ((LookupImpl) lookupEvent.getLookup()).getLookupOriginalStart();
    }

    public void lookupCanceled(LookupEvent lookupEvent) {
        LookupElement item = lookupEvent.getItem();
        if (item != null) {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener lookupCanceled =>" + item.getPsiElement());

            // Cancelled lookups are handled the same way under their own route.
            asyncHandleItem("/completionLookupCanceled", item, lookupEvent.getLookup().getPsiFile(),
                    getPsiElementAtCurrentPosition(lookupEvent), lookupEvent);
        } else {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener lookupCanceled " + lookupEvent);
        }
    }

    public void currentItemChanged(LookupEvent lookupEvent) {
        LookupElement item = lookupEvent.getItem();
        if (item != null) {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener currentItemChanged =>" + item.getPsiElement());

            asyncHandleItem("/completionItemChanged", item, lookupEvent.getLookup().getPsiFile(),
                    getPsiElementAtCurrentPosition(lookupEvent), lookupEvent);
        } else {
            ObrolinUtils.LOG.debug(" | ===> ObrolinGentleLookupListener currentItemChanged " + lookupEvent);
        }
    }

    private void asyncHandleItem(@NotNull String route,
                                 @NotNull LookupElement item,
                                 PsiFile file,
                                 @Nullable PsiElement triggerItem,
                                 LookupEvent event) {
        // Recorded before the Scala check, so even a skipped keyword makes pending tasks for
        // earlier events stop.
        latestEvent = event;

        if (isTrivialScalaElement(item))
            return;// trivial Scala keywords are not handled
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // Bails out if another event arrived between scheduling and running this task.
                if (!isLatestEvent(event)) return;

                // PSI access has to run inside a read action; a null result from this computation
                // means nothing is fired.
                QueryEventBuilder queryEventBuilder = ApplicationManager.getApplication().runReadAction(
                        (Computable<QueryEventBuilder>) () -> {
                            PsiElement elem = item.getPsiElement();

                            if (null == elem) {
                                return null;
                            }

                            ObrolinUtils.LOG.debug("============ Handling Item " + elem + " ========== ");
                            XRefItem suggestion = XRefResolver.resolve(elem);
                            // Unresolvable and primitive suggestions end the handling here.
                            if (suggestion == null || suggestion.isPrimitive()) {
                                ObrolinUtils.LOG.debug("suggestion was null/primitive type");
                                return null;
                            } else {
                                // The suggestion carries the lookup's original start offset.
                                suggestion.setOffset(getOffset(event));
                            }

                            final QueryEventBuilder eventBuilder = null;
                            QueryEventBuilder localEventBuilder = eventBuilder;
                            InvocationContext invocationContext = null;

                            if (localEventBuilder != null) {
                                localEventBuilder = localEventBuilder
                                        .withClient(ObrolinIntellijProject.getObrolinProject(elem.getProject()))
                                        .withCrossRefParameters(suggestion);

                                if (triggerItem != null
                                        && triggerItem.getParent() != null) {
                                    // Marks the query as a constructor call by using the method
                                    // name <init>.
                                    if (isAfterNew(elem, triggerItem)) {
                                        // constructor invocation
                                        localEventBuilder = localEventBuilder.withMethod("<init>");
                                    }

                                    // The invocation context comes from the trigger element itself
                                    // when it has a parent.
                                    invocationContext = PsiUtils.getInvocationContext(triggerItem);
                                } else if (triggerItem != null
                                        && triggerItem.getParent() == null) {
                                    // fall back to the element just before the trigger item
                                    if (!isLatestEvent(event)) return null;
                                    // With no parent, the context comes from the element one
                                    // character before the trigger's start, e.g. a trigger
                                    // starting at 120 looks at offset 119.
                                    int startOffset = triggerItem.getTextRange().getStartOffset();
                                    int currOffset = startOffset - 1;
                                    if (!isLatestEvent(event)) return null;
                                    PsiElement currElement = file.findElementAt(currOffset);

                                    if (currElement != null) {
                                        invocationContext = PsiUtils.getInvocationContext(currElement);
                                    }
                                }

                                // The context is attached only when one was found.
                                if (invocationContext != null) {
                                    localEventBuilder = localEventBuilder.withInvocationContext(invocationContext);
                                }
                            } else {
                                ObrolinUtils.LOG.debug("=========== eventBuilder or triggerParameters are null (not firing events) ==========");
                            }

                            return localEventBuilder;
                        });

                // Checked again after the read action, since a newer event may have arrived
                // meanwhile; I/O errors when firing are logged, not rethrown.
                if (isLatestEvent(event) && queryEventBuilder != null) {
                    try {
                        queryEventBuilder.fireAsString();
                    } catch (IOException e) {
                        ObrolinUtils.LOG.warn("Error firing completion event.", e);
                    }
                }

            } catch (RuntimeException re) {
                // Runtime failures are logged so they do not escape the pooled thread.
                ObrolinUtils.LOG.warn("Error handling item in completions listener.", re);
            }
        });
    }
}
