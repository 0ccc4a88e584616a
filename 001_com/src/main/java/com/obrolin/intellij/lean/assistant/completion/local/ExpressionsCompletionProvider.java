/*
 * Supplies assignment completions for Java code to the IDE completion popup. It builds a query
 * from the caret context through AssignmentCompletionHelper, fetches local completions within a
 * short wait, and adds them as Java-sorted lookup elements that match against a prefix it computes
 * itself. A DataContainer is filled by the query builder's callback and later feeds event and
 * timeout reporting. When a fetch times out and prefix search is on, cached results for ever
 * shorter prefixes are used instead. A promo element that runs a search for relevant examples can
 * be added to an active lookup.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.AutocompletePromoCompletion;
import com.obrolin.intellij.common.completion.ObrolinCompletionType;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.ICompletionSearchQueryData;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.actions.ObrolinSearchActionPerformer;
import com.obrolin.intellij.lean.assistant.completion.local.assignment.AssignmentCompletionHelper;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.xref.Type;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.DataManager;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionsCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {
    /**
     * Wait budget handed to LocalCompletionGetter: 250 when waiting for a popup response is
     * enabled, otherwise 1.
     */
    private final long MAX_REQUEST_WAITING_TIME = ObrolinUtils.isWaitForResponseInPopup() ? 250 : 1;
    private final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
    /**
     * In unit test mode the larger 2000 budget replaces the popup budget, so tests are not cut off
     * by it.
     */
    private final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;

    @Override
    public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                    @NotNull CompletionResultSet result) {

        final PsiFile originalFile = parameters.getOriginalFile();
        Editor editor = parameters.getEditor();
        Project project = originalFile.getProject();
        boolean isInAutoPopupMode = parameters.isAutoPopup();
        QueryEventBuilder eventBuilder = null;

        // Filled through the callback given to makeQuery; if that callback never runs, reporting
        // uses the defaults of a null element and the ASSIGNMENT kind.
        final DataContainer dataContainer = new DataContainer();
        boolean afterEquals = false;
        try {
            final String addToPrefix;
            String prefix;
            // With assignment-before-equals on, decides whether text must be put in front of the
            // inserted completion so that it reads as an assignment.
            if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive()) {
                // Reads the character just before the caret. At the very start of the file there is
                // no such character, and a space stands in.
                final char charAtOffset = parameters.getOffset() > 0 ? originalFile.getText().charAt(parameters.getOffset() - 1) : ' ';
                PsiElement prevSiblingLeaf = PsiTreeUtil.prevVisibleLeaf(parameters.getPosition()); // goo<caret> = fo<caret>
                // The caret already follows an equals sign, so no "=" is added, only a separating
                // space when the character before the caret is not whitespace. For "x =<caret>"
                // the character is '=', which gives " ", while "x = <caret>" gives "".
                if (prevSiblingLeaf != null && prevSiblingLeaf.getText().contains("=")) {
                    afterEquals = true;
                    prefix = result.getPrefixMatcher().getPrefix();
                    if (!Character.isWhitespace(charAtOffset)) {
                        addToPrefix = " ";
                    } else {
                        addToPrefix = "";
                    }
                } else {
                    // The caret is before any equals sign, as in "goo<caret>", so "= " is put in
                    // front of the completion.
                    prefix = result.getPrefixMatcher().getPrefix();
                    addToPrefix = "= ";
                }
            } else {
                // After "new", the prefix is taken from the editor text instead of the matcher. It
                // is the part of the last 200 characters before the caret that follows the last
                // '=', with leading whitespace removed. For "List<String> x = new Arr" this gives
                // "new Arr". With no '=' in the window, lastIndexOf gives -1 and the whole window
                // is used.
                if (ObrolinPersistentState.getInstance().getState().isAssignmentCompletionAfterNewActive() && parameters.getPosition().getParent().getParent() instanceof PsiNewExpression) {
                    int offset = parameters.getOffset();
                    CharSequence chs = editor.getDocument().getCharsSequence();
                    String prefixWithDef = chs.subSequence(Math.max(0, offset - 200), offset).toString();
                    String check = new StringBuilder().toString();
                    int l = prefixWithDef.lastIndexOf('=');
                    check = prefixWithDef.substring(l + 1).replaceAll("^\\s+", "");
                    prefix = check;
                } else {
                    prefix = result.getPrefixMatcher().getPrefix();
                }
                addToPrefix = "";
            }
            // Matching uses the prefix computed above, case-insensitively with camel humps, rather
            // than the platform's own prefix.
            CompletionResultSet sortedResult = JavaCompletionSorting.addJavaSorting(parameters, result).withPrefixMatcher(new CamelHumpMatcher(prefix, false));

            // May return null, which ends the method after the fetch. The callback records the
            // triggering element and its provider kind in dataContainer.
            eventBuilder = AssignmentCompletionHelper.makeQuery(parameters, dataContainer::setElement);

            // Only the first three characters are sent, so "fooBar" is sent as "foo".
            if (eventBuilder != null && !prefix.isEmpty() && ObrolinUtils.isAssignmentByPrefixActive()) {
                eventBuilder.withPrefix(prefix.substring(0, Math.min(3, prefix.length())));
            }

            List<LocalCompletion> completions;
            try {
                completions = LocalCompletionGetter.getCompletions(eventBuilder, MAX_WAITING_TIME).getCompletions();
            } catch (QueryTimeoutException e) {
                // Without a prefix to shorten, or with prefix search off, the timeout goes to the
                // outer handler, which reports it.
                if (prefix.isEmpty() || !ObrolinUtils.isAssignmentByPrefixActive()) {
                    throw e;
                }
                completions = getCompletionsForPreviousPrefix(project, eventBuilder, prefix, e);
            }

            // With no query or no results, nothing is added and no listener is registered.
            if (eventBuilder == null || completions.isEmpty()) {
                return;
            }

            // Captures the context that CompletionsLookupListener reports on later lookup events.
            CompletionEvents.AnonymousEventData eventData =
                    new CompletionEvents.AnonymousEventData(dataContainer.elementSubKind, project, eventBuilder.getPayload(), JavaLanguage.INSTANCE, completions)
                            .withTriggeredElement(dataContainer.triggeredElement)
                            .withCustomMenu(isInAutoPopupMode)
                            .withAfterEquals(afterEquals)
                            .setWithoutOpenVariables(Boolean.TRUE);

            final Type type = eventBuilder.getPayload().getType();
            // A null dimensions value is treated as 0, meaning a non-array type.
            PsiType psiType = CommonPsiUtils.Java.getPsiTypeFromQualifiedClassName(project, type.fullyQualifiedName, type.dimensions == null ? 0 : type.dimensions);
            AssignmentCompletionHelper.INSTANCE.addLookupElements(completions, parameters, 1000, addToPrefix, psiType, sortedResult, ObrolinCompletionType.ASSIGNMENT);

            // Deliberately reads the platform's original prefix rather than the computed one.
            final boolean realPrefixIsEmpty = result.getPrefixMatcher().getPrefix().isEmpty();

            CompletionsLookupListener listener = new CompletionsLookupListener(eventData);
            CompletionsListenerHelper.INSTANCE.registerLookupListener(listener, editor);

            final LookupEx lookup;
            if ((lookup = LookupManager.getActiveLookup(editor)) != null) {
                addRelevantExamplesLookupElement(editor, eventBuilder, sortedResult, lookup);
            }
            sortedResult.addLookupAdvertisement("Super completions by Obrolin");
            // In an automatic popup with nothing typed, stopHere keeps later contributors out, so
            // only these items are shown.
            if (realPrefixIsEmpty && isInAutoPopupMode) {
                sortedResult.stopHere();
            }
        } catch (QueryTimeoutException queryTimeout) {
            // A timeout adds no items. It is reported with the wait budget and whether the cache
            // was hit.
            CompletionEvents.gotTimeout(project, dataContainer.elementSubKind, "Menu", eventBuilder == null ? null : eventBuilder.getPayload(), dataContainer.triggeredElement, MAX_WAITING_TIME, queryTimeout.isCacheHit(), Language.JAVA);
        } catch (ProcessCanceledException pce) {
            // Rethrown so the platform's cancellation still works; the generic handler below would
            // otherwise swallow it.
            throw pce;
        } catch (Exception e) {
            // Any other failure is reported instead of propagated, so the rest of completion goes
            // on.
            SentenceCompletion.INSTANCE.notifyOnCompletionError(e, eventBuilder);
        }
    }

    // Looks up cached completions for ever shorter prefixes until some are found
    @NotNull
    private List<LocalCompletion> getCompletionsForPreviousPrefix(@NotNull Project project, QueryEventBuilder baseEventBuilder, String prefix, QueryTimeoutException e) throws QueryTimeoutException {
        // Needs a non-empty prefix, which the caller checks, or substring(0, -1) would throw. For
        // "fooB" the loop tries "foo", "fo", "f" and then "".
        String childPrefix = prefix.substring(0, prefix.length() - 1);

        List<LocalCompletion> completions;
        while (true) {
            // A fresh builder per attempt carries a copy of the original payload. If none can be
            // made, the original timeout is rethrown.
            QueryEventBuilder eventBuilder = JavaEventBuilders.postQuery("/api/assistant/localcompletion");
            if (eventBuilder == null) {
                throw e;
            }
            eventBuilder
                    .withPayload(new QueryPayload(baseEventBuilder.getPayload(), project))
                    .withPrefix(childPrefix);

            // Reads the cache only, without waiting on a request.
            completions = LocalCompletionGetter.getIfInCache(eventBuilder).getCompletions();
            // Stops at the first non-empty result, or after the empty prefix has been tried.
            if (!completions.isEmpty() || childPrefix.isEmpty()) {
                break;
            }
            childPrefix = childPrefix.substring(0, childPrefix.length() - 1);
        }

        // If even the empty prefix yields nothing, the original timeout reaches the caller, which
        // reports it.
        if (completions.isEmpty()) {
            throw e;
        }

        return completions;
    }


    private void addRelevantExamplesLookupElement(Editor editor, QueryEventBuilder eventBuilder, CompletionResultSet result, Lookup lookup) {
        if (!ObrolinUtils.isStoriesFeaturePermitted()) {
            return;
        }

        // The payload's class drives both the exclusion check and the text of the element.
        String qualifiedClassName = eventBuilder.getPayload().getQualifiedClassName();
        // don't show "Get relevant examples" for String, Object, primitives or arrays
        if ("java.lang.String".equals(qualifiedClassName) ||
                "java.lang.Object".equals(qualifiedClassName) ||
                eventBuilder.getPayload().isPrimitiveFocal() ||
                eventBuilder.getPayload().getType().dimensions != null) {
            return;
        }

        // Registered on the lookup so that itemSelected and currentItemChanged reach the element.
        GetRelevantExamplesLookupElement getRelevantExamplesLookupElement = new GetRelevantExamplesLookupElement(editor, qualifiedClassName, eventBuilder.getPayload().getClassName());
        lookup.addLookupListener(getRelevantExamplesLookupElement);
        result.addElement(getRelevantExamplesLookupElement);
    }

    /**
     * Its fields are volatile, so a write made through the callback is visible to the thread that
     * later reads them.
     */
    class DataContainer {
        private volatile String triggeredElement;
        private volatile ProviderKind elementSubKind = ProviderKind.ASSIGNMENT;

        void setElement(@NotNull PsiElement element) {
            ProviderKind kind = CompletionUtils.getProviderKind(element);
            this.triggeredElement = element.toString();
            this.elementSubKind = kind;

        }
    }


    /**
     * Promo item with priority Integer.MIN_VALUE, so it sorts below the real completions. It
     * carries search data for a class and starts a search when chosen.
     */
    static class GetRelevantExamplesLookupElement extends ObrolinLookupElement implements AutocompletePromoCompletion, LookupListener {
        private final AnActionEvent showRelevantExamplesActionEvent;
        private final ICompletionSearchQueryDataProvider searchQueryDataProvider;
        private boolean selected;

        public GetRelevantExamplesLookupElement(Editor editor, String qualifiedClassName, String simpleClassName) {
            super(PrioritizedLookupElement.withPriority(LookupElementBuilder.create("Get relevant examples for " + simpleClassName)
                            .withIcon(ObrolinIcons.GET_RELEVANT_EXAMPLES_COMPLETION)
                            .withBoldness(true),
                    Integer.MIN_VALUE), false);

            // Built once, from the editor component's data context at construction time, and
            // reused when the item is chosen.
            showRelevantExamplesActionEvent = AnActionEvent.createFromDataContext("completionEvent", null,
                    DataManager.getInstance().getDataContext(editor.getComponent()));

            // Supplies a single query entry describing only the class, with no method name and an
            // empty parameter list.
            searchQueryDataProvider = () -> ImmutableList.of(new ICompletionSearchQueryData() {

                @Nullable
                @Override
                public String getClassName() {
                    return simpleClassName;
                }

                @Nullable
                @Override
                public String getFullyQualifiedClassName() {
                    return qualifiedClassName;
                }

                @Nullable
                @Override
                public String getMethodName() {
                    return null;
                }

                @NotNull
                @Override
                public String[] getParameters() {
                    return new String[0];
                }
            });
            // Stored as copyable user data under OBROLIN_SEARCH_QUERY_DATA_PROVIDER, so code
            // holding the element can reach the same provider.
            putCopyableUserData(OBROLIN_SEARCH_QUERY_DATA_PROVIDER, searchQueryDataProvider);

        }

        @Override
        public void itemSelected(@NotNull LookupEvent event) {
            // The listener is attached to the whole lookup and hears about every item, so choices
            // of other items are ignored.
            if (event.getItem() != this) return;

            ObrolinSearchActionPerformer.perform(showRelevantExamplesActionEvent, QueryTrigger.AUTOCOMPLETE_PROMO_ACTION, searchQueryDataProvider);
        }

        @Override
        public void lookupCanceled(@NotNull LookupEvent event) {

        }

        @Override
        public void currentItemChanged(LookupEvent event) {
            // Set as soon as this item is highlighted and never reset, so the lookup strings
            // change before the item is chosen.
            if (event.getItem() == this) {
                selected = true;
            }
        }

        @NotNull
        @Override
        public String getLookupString() {
            // once this item has been selected it contributes an empty lookup string
            if (!selected) {
                return super.getLookupString();
            }
            return "";
        }

        @Override
        public Set<String> getAllLookupStrings() {
            // once this item has been selected it contributes an empty lookup string
            if (!selected) {
                return super.getAllLookupStrings();
            }
            return Sets.newHashSet("");
        }
    }
}
