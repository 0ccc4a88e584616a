/*
 * Contributes JavaScript completions by asking the mediator for completions at the caret. Each
 * completion is applied to the result set with a custom sorter. The contributor then filters and
 * re-ranks results from the remaining contributors. Its own lookup elements and promoted keywords
 * and local variables are re-wrapped with that sorter, and other results pass only if they match
 * the prefix. When any completions were produced, it also registers a lookup listener that counts
 * text completions for popup statistics.
 */
package com.obrolin.intellij.javascript.completion;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.javascript.ObrolinJsLookupElementBase;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.javascript.JavaScriptApplicationService;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.lang.javascript.JSKeywordElementType;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import unnamed.CompletionContextImpl;
import unnamed.TextCompletion;

public class JSCompletionContributor extends PerformanceCompletionContributor {

    /**
     * Static switch shared by all instances. isValid reports false while it is off.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);

    public static void setEnabled(boolean isEnabled) {
        enabled.compareAndSet(!isEnabled, isEnabled);
    }

    // Called by IntelliJ
    @SuppressWarnings("unused")
    @Override
    public boolean isValid(@NotNull CompletionParameters completionParameters, @NotNull CompletionResultSet completionResultSet) {
        JSCompletionMediator mediator = ObjectCommonUtils.doIfNotNull(JavaScriptApplicationService.getInstance(), JavaScriptApplicationService::mediator);
        // The contributor is active only when the assistant bridge is alive, the switch is on and
        // a mediator is available.
        return AssistantBridge.instance().isAlive() && enabled.get() && mediator != null;
    }

    // Called by IntelliJ
    @SuppressWarnings("unused")
    @Override
    public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        JSCompletionMediator mediator = ObjectCommonUtils.doIfNotNull(JavaScriptApplicationService.getInstance(), JavaScriptApplicationService::mediator);

        try {
            List<Completion> completions = new ArrayList<>();
            try {
                // A failure here is logged and leaves the list empty, so the remaining
                // contributors still run.
                completions = mediator.complete(
                        new CompletionEditorContext(parameters.getOffset(), parameters.getEditor(), parameters.isAutoPopup()),
                        new CompletionContextImpl(result)
                );
            } catch (Throwable t) {
                ObrolinUtils.handleException(t, "Failed to get JS Completions");
            }

            // Both the sorter and the promotion checks use the prefix captured here.
            String resultPrefix = result.getPrefixMatcher().getPrefix();
            CompletionSorter completionSorter = getSorter(resultPrefix, parameters.getOriginalFile());
            completions.forEach((completion) -> completion.apply(result, completionSorter));

            try {
                // Copied into a final local so that the lambda can capture it.
                final List<Completion> markedCompletions = completions;
                runRemainingContributors(result, parameters, (result2) -> {
                    try {
                        for (Completion completion : markedCompletions) {
                            // The first completion that claims the result stops all further
                            // handling of it.
                            if (completion.override(result2)) {
                                return;
                            }
                        }

                        final LookupElement elm = result2.getLookupElement();
                        // Our own elements are re-wrapped with this result's prefix matcher and
                        // the sorter, so IntelliJ computes the match.
                        if (elm.as(ClassConditionKey.create(ObrolinJsLookupElementBase.class)) != null) {
                            // Since it is our completion let's allow intellij to calculate match
                            CompletionResult finalResult;
                            if ((finalResult = CompletionResult.wrap(elm, result.getPrefixMatcher(), completionSorter)) != null) {
                                result.passResult(finalResult);
                            }
                        } else if (markedCompletions.size() > 0 && shouldPushElementUp(result2.getLookupElement(), resultPrefix, parameters.getOriginalFile())) {
                            CompletionResult finalResult;
                            if ((finalResult = CompletionResult.wrap(result2.getLookupElement(), result2.getPrefixMatcher(), completionSorter)) != null) {
                                result.passResult(finalResult);
                            }
                        } else if (result.getPrefixMatcher().prefixMatches(result2.getLookupElement())) {
                            result.passResult(result2);
                        }
                    } catch (Throwable t) {
                        // A failure while handling one result passes that result through as is, so
                        // it is not lost.
                        ObrolinUtils.LOG.warn("Error processing remaining result", t);
                        result.passResult(result2);
                    }
                });
            } catch (RuntimeException e) {
                // Wraps the exception so that the catch-all below does not swallow it. It is
                // rethrown unwrapped further down.
                throw new PassThroughException(e);
            }

            // Statistics are gathered only when completions were produced.
            if (!completions.isEmpty()) {
                CompletionEvents.AnonymousEventData data = new CompletionEvents.AnonymousEventData(ProviderKind.TEXT, parameters.getOriginalFile().getProject(), null, JavascriptLanguage.INSTANCE, completions);
                CompletionsLookupListener listener = new CompletionsLookupListener(data);
                listener.addElementProcessor(new CompletionsLookupListener.ElemetAttributeProcessor() {
                    private int numberOfTextCompletions = 0;

                    @Override
                    public void fillPayload(@NotNull AutoCompletePopupStatisticsPayload payload) {
                        payload.setProperty("numberOfTextCompletions", numberOfTextCompletions);
                    }

                    @Override
                    public String getAttributeText() {
                        return "textCompletion";
                    }

                    @Override
                    public boolean test(LookupElement lookupElement) {
                        if (lookupElement.as(ClassConditionKey.create(TextCompletion.ObrolinTextLookupElement.class)) != null) {
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void accept(LookupElement lookupElement) {
                        // Adds one for each element seen that is a text-completion lookup element.
                        numberOfTextCompletions = numberOfTextCompletions + (test(lookupElement) ? 1 : 0);
                    }
                });
                CompletionsListenerHelper.INSTANCE.registerLookupListener(listener, parameters.getEditor());
            }
        } catch (PassThroughException e) {
            throw e.inner;
        } catch (Throwable t) {
            ObrolinUtils.handleException(t, "JSCompletionContributor.fillCompletionVariants failed");
        }
    }

    /**
     * Lower weights sort first. Our elements weigh their location, promoted elements weigh the
     * inverse of their priority (priority 50 gives 0.02), and everything else weighs 100. The
     * 1e-10 floor keeps zero or negative priorities from dividing by zero.
     */
    public CompletionSorter getSorter(String elementPrefix, PsiFile psiFile) {
        return CompletionSorter.emptySorter().weigh(new LookupElementWeigher("obrolin-js-sorter") {
            @Override
            public Double weigh(@NotNull LookupElement element) {
                if (element instanceof ObrolinJsLookupElementBase) {
                    return (double) ((ObrolinJsLookupElementBase) element).location();
                }

                ObrolinJsLookupElementBase obrolinElm;
                if ((obrolinElm = element.as(ClassConditionKey.create(ObrolinJsLookupElementBase.class))) != null) {
                    return (double) obrolinElm.location();
                }

                if (shouldPushElementUp(element, elementPrefix, psiFile) && element instanceof PrioritizedLookupElement) {
                    return 1. / Math.max(((PrioritizedLookupElement) element).getPriority(), 1e-10);
                }
                return 100.;
            }
        });
    }

    /**
     * Keyword texts from the identifier-name keyword set, plus "require".
     */
    private static final Set<String> JS_KEYWORDS =
            Stream.concat(
                    Stream.of(JSKeywordSets.IDENTIFIER_NAMES.getTypes())
                            .filter(elm -> elm instanceof JSKeywordElementType)
                            .map(elm -> ((JSKeywordElementType) elm).getKeyword()),
                    Stream.of("require"))
                    .collect(Collectors.toSet());

    /**
     * Only prioritized elements qualify. A reserved word whose text starts with a prefix of at
     * least two characters is promoted: prefix "fu" promotes "function", but "f" does not. Below
     * the local-scope priority the answer is false. Otherwise the element is promoted only if it
     * is a non-field variable in the same file whose name starts with the prefix.
     */
    public boolean shouldPushElementUp(@NotNull LookupElement element, String elementPrefix, PsiFile file) {
        if (element instanceof PrioritizedLookupElement) {
            final double priority = ((PrioritizedLookupElement) element).getPriority();
            final String lookup = element.getLookupString();

            if (isJSReservedWord(lookup) && lookup.startsWith(elementPrefix) && elementPrefix.length() >= 2) {
                return true;
            } else if (priority < JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY.getPriorityValue()) {
                return false;
            }

            final PsiElement elm;
            if ((elm = element.getPsiElement()) instanceof JSVariable && elm.getContainingFile() == file && !(elm instanceof JSField)) {
                return ((JSVariable) elm).getName().startsWith(elementPrefix);
            }
        }

        return false;
    }

    private boolean isJSReservedWord(String word) {
        return JS_KEYWORDS.contains(word);
    }

    /**
     * Extends Throwable rather than Exception so that it carries a RuntimeException out of the
     * inner block to the handler that rethrows it.
     */
    static class PassThroughException extends Throwable {
        public final RuntimeException inner;

        public PassThroughException(RuntimeException inner) {
            this.inner = inner;
        }
    }
}
