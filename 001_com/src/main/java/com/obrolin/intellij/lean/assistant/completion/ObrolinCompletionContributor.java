/*
 * Registers a basic completion provider for any element. Each time it runs, it adds an
 * advertisement with the shortcut of the cross-reference search action. When declaration
 * completion is permitted, it also attaches a PrefetchInvoker to the active lookup. When the user
 * picks a class item or a new-line completion item, the invoker turns it into an XRefItem. It then
 * sends a passive local-completion query off the calling thread and adds the response to
 * LocalCompletionGetter's cache. beforeItemSelected must capture the lookup's PSI element first,
 * because itemSelected and makeQuery build the query's invocation context from it.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.LocalCompletionGetter;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinCompletionContributor extends CompletionContributor {

    private PrefetchInvoker prefetchInvoker;

    public ObrolinCompletionContributor() {
        // When several plugins are present, the constructor returns before extend, so this
        // contributor adds nothing.
        if(ObrolinUtils.hasMultiplePlugins()) return;

        extend(CompletionType.BASIC, PsiJavaPatterns.psiElement(),
                new CompletionProvider<CompletionParameters>() {

                    public void addCompletions(@NotNull CompletionParameters parameters, @NotNull final ProcessingContext context,
                                               @NotNull CompletionResultSet resultSet) {
                        // The advertisement appears only if the action exists and has a keyboard
                        // shortcut. Any exception here, including one from setting up the
                        // prefetch, is logged and does not propagate into completion.
                        try {
                            AnAction action = ActionManager.getInstance().getAction("ObrolinLeanSearchCrossRefAction");
                            if(action != null) {
                                String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(action);
                                if(StringUtil.isNotEmpty(shortcutText))
                                    resultSet.addLookupAdvertisement("Click " + shortcutText
                                        + " to get relevant code examples from Obrolin");
                            }

                            initPrefetchInvoker(parameters);
                        } catch (Exception e) {
                            ObrolinUtils.LOG.warn("Failed to add lookup advertisement", e);
                        }
                    }
                });
    }

    /**
     * At most one listener from this contributor stays on the lookup: the previous invoker is
     * removed before a new one is added. Without that removal, repeated completion calls in the
     * same lookup would stack listeners and prefetch more than once per selection.
     */
    private void initPrefetchInvoker(@NotNull CompletionParameters parameters) {
        if(!ObrolinUtils.isDeclarationCompletionPermitted())
            return;

        LookupEx lookup = LookupManager.getActiveLookup(parameters.getEditor());
        if (lookup != null) {
            if (prefetchInvoker != null)
                lookup.removeLookupListener(prefetchInvoker);

            prefetchInvoker = new PrefetchInvoker();
            lookup.addLookupListener(prefetchInvoker);
        }
    }

    static class PrefetchInvoker implements LookupListener {
        private static final long MAX_WAITING_TIME = 5000;

        //We need a reference to a live psi element as the editor will change while the completion progresses
        private PsiElement dummyFocal;

        private PrefetchInvoker() {
        }

        /**
         * Captures the element before the selected item is inserted. Any Throwable leaves
         * dummyFocal as it was, and returning true never vetoes the selection.
         */
        @Override
        public boolean beforeItemSelected(@NotNull LookupEvent event) {
            try{
                dummyFocal = event.getLookup().getPsiElement();
            } catch (Throwable ignore){
            }
            return true;
        }

        @Override
        public void itemSelected(@NotNull LookupEvent event) {
            // Without a captured element there is no invocation context to build, so nothing is
            // prefetched.
            if(dummyFocal == null) return;

            Lookup lookup = event.getLookup();
            LookupElement item = event.getItem();
            if(lookup == null || item == null) return;
            if(ObrolinLookupElement.isNewLineAssignmentCompletion(item)) return;

            Project project = lookup.getProject();

            PsiElement itemPsi = item.getPsiElement();
            ICompletionSearchQueryDataProvider provider = item.getCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER);
            final XRefItem xRefItem;

            // A PSI class takes precedence. Otherwise a NewLineCompletionBean provider supplies
            // the simple and fully qualified class names. Any other item produces no XRefItem and
            // no prefetch.
            if(itemPsi instanceof PsiClass){
                PsiClass clazz = (PsiClass) itemPsi;
                xRefItem =  new XRefItemBuilder().withClass(clazz).make();

            } else if(provider instanceof NewLineCompletionBean){
                NewLineCompletionBean newLineCompletionBean = (NewLineCompletionBean) provider;
                xRefItem =  new XRefItemBuilder().withClassName(newLineCompletionBean.getClassName()).withQualifiedClassName(newLineCompletionBean.getFullyQualifiedClassName() ).make();
            } else {
                xRefItem = null;
            }

            if (xRefItem == null){
                return;
            }

            // The non-blocking path coalesces requests keyed by this contributor class and the
            // XRefItem, and reports errors through handleException. The fallback runs on a pooled
            // thread, skips a null result and logs any failure.
            if(ObrolinUtils.useNonBlockingFeature())
                NonBlockingQueryBuilder
                        .create(() ->  makeQuery(xRefItem), project)
                        .withCoalesceEquality(ObrolinCompletionContributor.class, xRefItem)
                        .buildAndRun((resp) -> {
                            LocalCompletionGetter.addToCache(resp);
                        }, e -> ObrolinUtils.handleException(e, "Failed to invoke prefetch after class selected"), true);
            else
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    try {
                        Optional.ofNullable(CompletionUtils.buildQuerySafely(project, () -> makeQuery(xRefItem)))
                                .ifPresent(LocalCompletionGetter::addToCache);
                    } catch(Throwable e) {
                        ObrolinUtils.LOG.warn("Failed to invoke prefetch after class selected", e);
                    }
                });
        }

        @Nullable
        private QueryEventBuilder makeQuery(@NotNull XRefItem xRefItem) {
            QueryEventBuilder query = JavaEventBuilders.postQuery("/api/assistant/localcompletion");
            return query == null ? null : query
                    .withInvocationContext(InvocationContextHelper.getContext(dummyFocal))
                    .withCrossRefParameters(xRefItem)
                    .setPassive(true);
        }
    }

}
