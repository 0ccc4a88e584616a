/*
 * Supplies IntelliJ code completion items built from a local completion query for Java files. A
 * subclass picks the triggering element, the place pattern and whether items end in a semicolon.
 * Each completion request builds a query, waits a bounded time for results, then adds lookup
 * elements ranked by a descending priority. It also attaches a lookup listener carrying the event
 * data and reports timeouts and errors through the event and error services. providerKind must be
 * set through setProviderKind before completions are requested, because initContainer and
 * getCompletionType both read it.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class BaseCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {
    /**
     * The wait budget is 250 when the popup waits for a response and 1 otherwise.
     */
    private static final long MAX_REQUEST_WAITING_TIME = ObrolinUtils.isWaitForResponseInPopup() ? 250 : 1;
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 10000;
    static final long MAX_WAITING_TIME;

    /**
     * Listener attached on the previous call, kept so it can be detached before a new one is
     * attached.
     */
    private CompletionsLookupListener currentListener;
    protected ProviderKind providerKind;

    static {
        // Unit test mode gets a budget of 10000 instead of the normal one.
        MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;
    }

    void setProviderKind(@NotNull ProviderKind completionSubKind) {
        this.providerKind = completionSubKind;
    }

    @Override
    public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        PsiFile file = parameters.getOriginalFile();
        Editor editor = parameters.getEditor();
        Project project = file.getProject();
        boolean isAutoPopup = parameters.isAutoPopup();
        DataContainer rawDataContainer = initContainer();
        QueryEventBuilder requestQuery = null;

        try {
            // Without an element from the subclass, the query is built from the whole file; orElse
            // evaluates its argument eagerly, so the file-based query is built on every call.
            requestQuery = getElementForQuery(parameters)
                    .map(element -> {
                        rawDataContainer.setElement(element);
                        return LocalCompletionGetter.makeQuery(editor, element, isAutoPopup);
                    })
                    .orElse(LocalCompletionGetter.makeQuery(file, project, editor, isAutoPopup));

            // getCompletions is bounded by MAX_WAITING_TIME and can throw QueryTimeoutException,
            // which is reported in the catch below.
            List<LocalCompletion> completions = LocalCompletionGetter.getCompletions(requestQuery, MAX_WAITING_TIME).getCompletions();
            if (requestQuery != null && !completions.isEmpty()) {
                // Items are sorted with Java completion sorting and matched case-insensitively by
                // camel humps against the same prefix the platform typed.
                CompletionResultSet resultSet = JavaCompletionSorting.addJavaSorting(parameters, result).
                        withPrefixMatcher(new CamelHumpMatcher(result.getPrefixMatcher().getPrefix(), false));
                // A semicolon is appended only when the subclass asks for one and the rest of the
                // current line is blank.
                boolean addSemicolon = rawDataContainer.appendSemicolon && !isFollowedByText(editor.getDocument(), parameters.getOffset());
                // Priority counts down from the number of completions. Every prediction of one
                // completion shares its value. With 3 completions the priorities are 3, 2, 1, and
                // a skipped or failed completion still uses up its value.
                int priority = completions.size();

                CompletionEvents.AnonymousEventData rawData = new CompletionEvents.AnonymousEventData(rawDataContainer.elementSubKind, project, requestQuery.getPayload(), JavaLanguage.INSTANCE, completions).withTriggeredElement(rawDataContainer.triggeredElement)
                        .withCustomMenu(isAutoPopup);

                // The private icon is loaded at most once per request, and only if a private
                // completion appears.
                Icon privateIcon = null;
                for (LocalCompletion completion : completions) {
                    try {
                        // A completion not covered by the classpath adds nothing but still uses up
                        // its priority value.
                        if (!CompletionUtils.isCoveredInClassPath(project, file, completion)) {
                            priority--;
                            continue;
                        }

                        if (completion.isPrivate() && privateIcon == null) {
                            privateIcon = ObrolinIcons.getPrivateIcon();
                        }

                        Icon obrolinIcon = (completion.isPrivate() ? privateIcon : ObrolinIcons.OBROLIN_BLUE);
                        final int finalPriority = priority;
                        // Every prediction of this completion becomes its own lookup element with
                        // the same priority and icon.
                        resultSet.addAllElements(Arrays.stream(completion.getPredictions()).map(prediction ->
                                createLookupElement(rawData, editor, project, file, completion,
                                        prediction, finalPriority, obrolinIcon, addSemicolon))
                                .collect(Collectors.toList()));

                        priority--;
                    } catch (Exception e) {
                        ObrolinUtils.LOG.warn("Error creating " + rawDataContainer.elementSubKind.toString() + " completion lookup element", e);
                        priority--;
                    }
                }

                // An empty prefix means the popup opened without typed text; only then, and only
                // for auto popups, are later contributors stopped.
                boolean isAutoResult = resultSet.getPrefixMatcher().getPrefix().isEmpty();
                LookupEx lookup = LookupManager.getActiveLookup(editor);
                // The previous listener is removed before attaching one bound to this request's
                // event data.
                if (lookup != null) {
                    if (currentListener != null) {
                        lookup.removeLookupListener(currentListener);
                    }

                    currentListener = new CompletionsLookupListener(rawData);
                    lookup.addLookupListener(currentListener);
                }

                resultSet.addLookupAdvertisement("Super completions by Obrolin");
                if (isAutoResult && isAutoPopup) {
                    resultSet.stopHere();
                }
            }
        } catch (QueryTimeoutException e) {
            // Timeouts are reported with the element kind, payload, triggered element and wait
            // budget, and produce no items.
            CompletionEvents.gotTimeout(project, rawDataContainer.elementSubKind, "Menu", requestQuery == null ? null : requestQuery.getPayload(), rawDataContainer.triggeredElement, MAX_WAITING_TIME, e.isCacheHit(), Language.JAVA);
            ObrolinUtils.testPrint("Timedout " + requestQuery.getPayload());
        } catch (Exception e) {
            // Any other failure is handed to the completion error notifier together with the
            // query, which may still be null.
            SentenceCompletion.INSTANCE.notifyOnCompletionError(e, requestQuery);
        }
    }

    private ObrolinLookupElement<LookupElement> createLookupElement(CompletionEvents.AnonymousEventData rawData, @NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion completion, String prediction, int priority, Icon icon, boolean needSemicolon) {
        // Index is suggestion count minus priority; with 3 suggestions priority 3 gives index 0
        // and priority 1 gives index 2.
        int predictionIndex = rawData.getSuggestions().size() - priority;
        // The inserted lookup string may carry the semicolon, while the shown text is the bare
        // prediction prefixed by "..." when the completion has a prolog.
        LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(prediction + (needSemicolon ? ";" : "")).
                withInsertHandler((insertionContext, lookupElement) ->
                        handleCompletionInsert(insertionContext, rawData, editor, project, file, completion, predictionIndex, prediction)).
                withPresentableText((completion.getProlog().isEmpty() ? "" : "...") + prediction).
                withIcon(icon);

        // Priority is stored as a Double in copyable user data together with the search query and
        // the completion itself.
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, Double.valueOf(priority));
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, completion.getSearchQuery());
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER, completion);
        return new ObrolinLookupElement<>(lookupElementBuilder, completion.isPrivate());
    }

    private void handleCompletionInsert(InsertionContext insertionContext, CompletionEvents.AnonymousEventData rawData, @NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, LocalCompletion completion, int predictionIndex, String prediction) {
        try {
            Document document = insertionContext.getEditor().getDocument();
            // The prolog is inserted at the start of the line that contains the insertion start
            // offset.
            int lineStartOffset = document.getLineStartOffset(document.getLineNumber(insertionContext.getStartOffset()));
            Collection<String> prolog = completion.getProlog();
            CompletionEditorUtils.insertPrologText(insertionContext.getEditor(), lineStartOffset, prolog, completion.getPrologTypes(), completion.getUsedTypes(), file);
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Error in " + rawData.getSubKind().toString() + " completion insert handler", e);
        }
    }

    protected abstract ElementPattern<? extends PsiElement> getPlacePattern();

    final CompletionType getCompletionType() {
        return providerKind.getCompletionType();
    }

    protected abstract Optional<PsiElement> getElementForQuery(CompletionParameters parameters);

    @NotNull
    private DataContainer initContainer() {
        return new DataContainer(providerKind, appendSemicolon());
    }

    protected abstract boolean appendSemicolon();

    /**
     * Looks from offset to the end of its line; for "foo(|)" the remaining ")" is not blank, so
     * this returns true.
     */
    private boolean isFollowedByText(Document document, int offset) {
        int lineNumber = document.getLineNumber(offset);
        int lineEndOffset = document.getLineEndOffset(lineNumber);

        String remainingText = document.getText(TextRange.create(offset, lineEndOffset));
        if (!remainingText.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Per-request state shared between query building, item creation and event reporting;
     * triggeredElement stays null unless the subclass supplied an element.
     */
    class DataContainer {
        @NotNull
        private volatile ProviderKind elementSubKind;
        private volatile String triggeredElement;
        private volatile boolean appendSemicolon;

        DataContainer(@NotNull ProviderKind elementSubKind, boolean appendSemicolon) {
            this.elementSubKind = elementSubKind;
            this.appendSemicolon = appendSemicolon;
        }

        /**
         * Stores the element's toString form, which is what timeout reports and the event data
         * send.
         */
        void setElement(@NotNull PsiElement element) {
            this.triggeredElement = element.toString();
        }
    }
}
