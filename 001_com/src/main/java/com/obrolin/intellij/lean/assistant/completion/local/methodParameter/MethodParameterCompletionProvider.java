/*
 * Supplies lookup items at argument-list positions. innerAddCompletions builds a query with
 * MethodParameterCompletion.makeQuery and waits only briefly for the getter. It turns each
 * returned bean into a single lookup string made of its parameter values joined by ", ". Choosing
 * an item appends those parameters to the same query builder, starts another prefetch, and
 * auto-imports the classes the parameters use. A listener carrying event data is attached to the
 * active lookup and replaces this provider's previous listener.
 */
package com.obrolin.intellij.lean.assistant.completion.local.methodParameter;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodParameterCompletionBean;
import com.obrolin.intellij.lean.assistant.model.Parameter;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MethodParameterCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {

    /**
     * 100 ms when waiting in the popup is enabled and 1 ms otherwise; read once at class load, so
     * the completion call blocks for at most that long.
     */
    private static final long MAX_REQUEST_WAITING_TIME_MILLIS = (ObrolinUtils.isWaitForResponseInPopup() ? 100 : 1);
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
    /**
     * Holds the listener most recently added by this provider instance, so it can be removed
     * before a new one is added.
     */
    private CompletionsLookupListener currentListener;
    private static final long MAX_WAITING_TIME = MAX_REQUEST_WAITING_TIME_MILLIS;
    /**
     * A single fetcher per provider, used both to build queries and to start follow-up prefetches.
     */
    private final MethodParameterCompletion completionsFetcher = new MethodParameterCompletion();

    @Override
    public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                       @NotNull CompletionResultSet result) {
        Project project = parameters.getOriginalFile().getProject();
        try {
            final MethodParameterQueryEventBuilder methodParameterQueryEventBuilder = completionsFetcher.makeQuery(parameters.getPosition(), parameters.isAutoPopup());
            if (methodParameterQueryEventBuilder == null) {
                // For an auto-popup with an empty typed prefix, stopHere keeps later contributors
                // from adding items here; an explicit completion or a typed prefix lets them
                // continue.
                if (parameters.isAutoPopup() && result.getPrefixMatcher().getPrefix().isEmpty()) {
                    result.stopHere();
                }
                return;
            }
            String triggeredElementString = CompletionUtils.getTriggeredElementString(parameters.getPosition());
            try {
                Completions<MethodParameterCompletionBean> completions = MethodParameterCompletionGetter.getCompletions(methodParameterQueryEventBuilder, MAX_WAITING_TIME);
                if (!completions.hasCompletions()) {
                    if (parameters.isAutoPopup() && result.getPrefixMatcher().getPrefix().isEmpty()) {
                        result.stopHere();
                    }
                    return;
                }
                final Editor editor = parameters.getEditor();
                for (MethodParameterCompletionBean completion : completions.getCompletions()) {
                    // For a bean whose parameters have the values "0" and "name", the lookup
                    // string is "0, name", with the bean's description shown as type text.
                    LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(Arrays.stream(completion.getParameters())
                            .map(Parameter::getValue)
                            .collect(Collectors.joining(", ")))
                            .withTypeText(completion.getDescription())
                            .withInsertHandler((insertionContext, lookupElement) -> {
                                // After insertion, the chosen parameters are appended to the
                                // builder captured from this completion call, so the next prefetch
                                // query has the earlier arguments plus the inserted ones. The work
                                // waits on a pooled thread until the document is committed.
                                ApplicationManager.getApplication().executeOnPooledThread(() ->
                                        PsiDocumentManager.getInstance(project).performForCommittedDocument(editor.getDocument(), () -> {
                                            try {
                                                Arrays.stream(completion.getParameters()).forEach(parameter ->
                                                        methodParameterQueryEventBuilder.addParameter(parameter.getType(),
                                                                parameter.getValue()));
                                                long start = System.currentTimeMillis();
                                                completionsFetcher.executePrefetchQuery(methodParameterQueryEventBuilder,
                                                        lookupElement.getLookupString(), start, editor, project);
                                            } catch (Throwable e) {
                                                ObrolinUtils.LOG.warn("Error in MethodParameterCompletion prefetch.", e);
                                            }
                                        }));
                                // Gathers the used qualified classes of every parameter, skips
                                // nulls, and removes duplicates through a set before asking for
                                // auto-import.
                                final Optional<PsiFile> fileOptional = CommonPsiUtils.getPsiFile(editor.getProject(), editor);
                                if (fileOptional.isPresent()) {
                                    final PsiFile psiFile = fileOptional.get();
                                    CompletionEditorUtils.autoImport(psiFile, editor.getProject(),
                                            Arrays.stream(completion.getParameters())
                                                    .map(Parameter::getUsedQualifiedClasses)
                                                    .filter(Objects::nonNull)
                                                    .flatMap(Arrays::stream)
                                                    .collect(Collectors.toSet()), false);
                                }
                            })
                            .withIcon(completion.isPrivate() ? ObrolinIcons.getPrivateIcon() : ObrolinIcons.OBROLIN_BLUE);
                    // The bean's weighted score is stored under the priority key as copyable user
                    // data on the element.
                    lookupElementBuilder.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY, completion.getWeightedScore());
                    result.addElement(lookupElementBuilder);
                }
                // The stopHere rule is applied again once the items have been added.
                if (parameters.isAutoPopup() && result.getPrefixMatcher().getPrefix().isEmpty()) {
                    result.stopHere();
                }

                // Bundles the payload, the returned completions and the triggering element for the
                // lookup listener, which reports what happens in the popup.
                CompletionEvents.AnonymousEventData eventData = new CompletionEvents.AnonymousEventData(
                        ProviderKind.LITERAL_PARAMETER, project, methodParameterQueryEventBuilder.getOrCreatePayload(),
                        JavaLanguage.INSTANCE, completions.getCompletions())
                        .withTriggeredElement(triggeredElementString)
                        .withCustomMenu(false);

                registerLookupListener(parameters, eventData);
            } catch (QueryTimeoutException e) {
                // Reported as a "Menu" timeout, separate from the "Query" timeout reported by the
                // prefetch path.
                CompletionEvents.gotTimeout(project, ProviderKind.LITERAL_PARAMETER, "Menu",
                        methodParameterQueryEventBuilder == null ? null : methodParameterQueryEventBuilder.getOrCreatePayload(),
                        triggeredElementString, MAX_WAITING_TIME, e.isCacheHit(), Language.JAVA);
            }
        } catch (Throwable e) {
            // Any other error is handled and not rethrown, so one failing provider does not end
            // the completion call.
            ObrolinUtils.handleException(e, "Error in MethodParameterCompletionProvider.");
        }
    }

    /**
     * Nothing is registered when there is no active lookup. Otherwise the previous listener is
     * removed from this lookup before a new one is added, so repeated calls on the same lookup do
     * not stack listeners.
     */
    private void registerLookupListener(@NotNull CompletionParameters parameters,
                                        @NotNull CompletionEvents.AnonymousEventData eventData) {
        LookupEx lookup = LookupManager.getActiveLookup(parameters.getEditor());
        if (lookup != null) {
            if (currentListener != null) {
                lookup.removeLookupListener(currentListener);
            }
            currentListener = new CompletionsLookupListener(eventData);
            lookup.addLookupListener(currentListener);
        }
    }
}
