/*
 * Supplies IntelliJ completion items from a local completion query: it builds a query around a PSI
 * element chosen by the subclass, or around the file at the editor position, waits a bounded time
 * for results, and turns every prediction into an ObrolinLookupElement whose priority keeps the
 * returned order. One shared event record links the menu-opened report, the lookup listener and
 * each item's insert handler, which adds the completion's prolog lines at the start of the line.
 * Subclasses supply the element to query and whether a semicolon is appended, and setProviderKind
 * must run before the first call.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.completion.CompletionsLookupListener;
import com.obrolin.intellij.lean.assistant.model.LocalCompletion;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.JBColor;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** A base {@link com.intellij.codeInsight.completion.CompletionProvider} for Obrolin's completion
 * service */
public abstract class BaseCompletionProvider extends CompletionProvider<com.intellij.codeInsight.completion.CompletionParameters> {
    private static final long MAX_REQUEST_WAITING_TIME = 250;
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 10000;
    /**
     * Chosen once when the class loads: unit test mode gets the longer wait, otherwise the shorter
     * one applies; it bounds every getCompletions call and is reported on timeout.
     */
    static final long MAX_WAITING_TIME =
            ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;

    /**
     * Has no initial value, so setProviderKind must be called before addCompletions or
     * getCompletionType reads it.
     */
    @NotNull protected ProviderKind providerKind;

    /**
     * The listener this provider last attached to a lookup, kept so the next call can detach it
     * before attaching a fresh one.
     */
    private CompletionsLookupListener currentListener;

    void setProviderKind(@NotNull final ProviderKind providerKind) {
        this.providerKind = providerKind;
    }

    protected void addCompletions(@NotNull final CompletionParameters parameters, final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
        final PsiFile file = parameters.getOriginalFile();
        final Editor editor = parameters.getEditor();
        final Project project = editor.getProject();
        final boolean isAutoPopup = parameters.isAutoPopup();

        // Without a project there is nothing to query, so the result set is left untouched.
        if (project == null) {
            return;
        }

        // Holds the kind, the semicolon choice and the triggering element for this one call; the
        // catch blocks read it too, which is why it is created before the try.
        final DataContainer container = initContainer();

        QueryEventBuilder qeb = null;
        try {

            // When the subclass yields an element, the query is built around it and its text form
            // is recorded as the triggering element; otherwise the query covers the file and
            // triggeredElement stays null.
            qeb = getElementForQuery(parameters)
                    .map(
                            psiElement -> {
                                container.setElement(psiElement);
                                return LocalCompletionGetter
                                        .makeQuery(editor, psiElement, isAutoPopup);
                            })
                    .orElse(LocalCompletionGetter.makeQuery(file, project, editor, isAutoPopup));

            // Blocks for up to MAX_WAITING_TIME; a QueryTimeoutException jumps to the timeout
            // branch below.
            final List<LocalCompletion> localCompletions =
                    LocalCompletionGetter.getCompletions(qeb, MAX_WAITING_TIME)
                            .getCompletions();

            // With no completions this provider adds nothing, and other contributors fill the menu
            // as usual.
            if (qeb == null || localCompletions.isEmpty()) {
                return;
            }

            // Adds the Java sorter and swaps in a camel-hump matcher on the same typed prefix, not
            // case-sensitive, so items still match when case differs from what was typed.
            final CompletionResultSet resultHolder = JavaCompletionSorting
                    .addJavaSorting(parameters, result)
                    .withPrefixMatcher(new CamelHumpMatcher(result.getPrefixMatcher().getPrefix(), false));

            // A semicolon is appended only if the subclass asks for one and the rest of the
            // caret's line is blank; a trailing ')' after the caret turns it off.
            final boolean shouldAddSemicolon =
                    container.appendSemicolon && !isFollowedByText(editor.getDocument(), parameters.getOffset());

            // Scores count down from the number of completions: with three, the first gets 3, the
            // second 2, the third 1, so the returned order is carried into each item's priority.
            int len = localCompletions.size();

            // One event record is shared by every lookup element, its insert handler and the
            // lookup listener, so menu, selection and timeout events all refer to the same payload
            // and suggestion list.
            final CompletionEvents.AnonymousEventData eventData =
                    new CompletionEvents.AnonymousEventData(container.elementSubKind, qeb.getPayload(), localCompletions)
                            .withTriggeredElement(container.triggeredElement).withCustomMenu(isAutoPopup);

            // Loaded lazily, at most once per call, and only when some completion is private.
            Icon privateIcon = null;
            for (final LocalCompletion lc : localCompletions) {
                try {
                    if (lc.isPrivate() && privateIcon == null) {
                        privateIcon = ObrolinIcons.getPrivateIcon();
                    }
                    final Icon icon = lc.isPrivate() ? privateIcon : ObrolinIcons
                            .OBROLIN_BLUE;
                    int score = len;

                    // Each prediction of one completion becomes its own element, and all of them
                    // share that completion's score.
                    resultHolder
                            .addAllElements(Arrays.stream(lc.getPredictions()).map(prediction -> createLookupElement(eventData, score, editor, project, file, lc, prediction, icon, shouldAddSemicolon)).collect(Collectors.toList()));
                    // Decremented only after the elements were added, so if this completion
                    // throws, the next one reuses the same score.
                    len--;
                } catch (final Exception re) {
                    ObrolinUtils.LOG.warn("Error creating " + container.elementSubKind.toString() + " completion lookup element", re);
                }
            }
            // menuOpened is told whether the user had typed a prefix when the menu opened.
            final boolean noPrefix = resultHolder.getPrefixMatcher().getPrefix().isEmpty();
            CompletionEvents.menuOpened(eventData, !noPrefix);

            // Replaces this provider's previous listener on the active lookup, so repeated calls
            // on the same lookup do not stack listeners; with no active lookup none is attached.
            final LookupEx activeLookup = LookupManager.getActiveLookup(editor);
            if (activeLookup != null) {
                if (currentListener != null) {
                    activeLookup.removeLookupListener(currentListener);
                }
                currentListener = new CompletionsLookupListener(eventData);
                activeLookup.addLookupListener(currentListener);
            }
            resultHolder.addLookupAdvertisement("Super completions by Obrolin");
            // With no prefix in an auto popup, keep the other contributors out of the menu.
            if (noPrefix && isAutoPopup) {
                resultHolder.stopHere();
            }
        } catch (final QueryTimeoutException e) {
            final String elementName = container.triggeredElement;
            CompletionEvents.gotTimeout(container.elementSubKind, "Menu", qeb == null ? null :
                    qeb.getPayload(), elementName, MAX_WAITING_TIME, e.isCacheHit());
            ObrolinUtils.testPrint("Timedout " + qeb.getPayload());
        } catch (final Exception e) {
            // Any other failure goes to SentenceCompletion together with the query builder, which
            // is null if building the query itself failed.
            SentenceCompletion.INSTANCE.notifyOnCompletionError(e, qeb);
        }
    }

    /**
     * Builds one menu item for a prediction: a lookup string with the optional semicolon, an
     * insert handler bound to this completion, and shown text prefixed with "..." when a prolog
     * will also be inserted.
     */
    private ObrolinLookupElement<LookupElement> createLookupElement(final CompletionEvents.AnonymousEventData eventData, int score, @NotNull final Editor editor, @NotNull final Project project, @NotNull final PsiFile file, final LocalCompletion lc, final String prediction, final Icon icon, final boolean shouldAddSemicolon) {
        // Turns the countdown score back into a zero-based position: with three suggestions,
        // scores 3, 2, 1 map to 0, 1, 2; computed before the classpath penalty so the penalty
        // cannot shift it.
        final int selectionIndex = eventData.getSuggestions().size() - score;
        final String lookupString = prediction + (shouldAddSemicolon ? ";" : "");
        // Types the inserted code relies on, the expression type unless primitive plus the used
        // and prolog types; together with the used method signatures they feed the classpath
        // check.
        List<String> allRequiredClasses = new ArrayList<>();
        if (!PsiUtils.isPrimitiveTypeSignature(lc.getExpressionType())) {
            allRequiredClasses.add(lc.getExpressionType());
        }
        allRequiredClasses.addAll(lc.getUsedTypes());
        allRequiredClasses.addAll(lc.getPrologTypes());
        // The inserted lookup string carries the semicolon while the presentable text does not, so
        // the menu shows the bare prediction.
        LookupElementBuilder lookupElementBuilder = LookupElementBuilder
                .create(lookupString)
                .withInsertHandler(
                        (insertContext, item) -> handleCompletionInsert(insertContext, eventData, editor, project,
                                file, lc
                                , selectionIndex, prediction))
                .withPresentableText((lc.getProlog()
                        .isEmpty()
                        ? "" : "...") + prediction)
                .withIcon(icon);

        // The classpath check runs only when the stored generation is above 7.
        int generation = ObrolinPersistentState.getInstance().getState().getGeneration();
        if (generation > 7) {
            boolean areAllInClassPath = CompletionUtils.areAllInClassPath(project, allRequiredClasses, lc.getUsedMethodsSignatures());
            if (!areAllInClassPath) {
                    lookupElementBuilder = lookupElementBuilder.withItemTextForeground(JBColor.RED).withTypeText("Not in classpath");
                    // The penalty lowers the item's weight: a score of 3 becomes -17, so the
                    // weigher yields 983 instead of 1003.
                    score -= 20;
            }
        }
        // Copyable user data: ObrolinCompletionWeigher reads this priority when ranking the item.
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, (double) score);
        // The search query travels with the element as copyable data as well.
        lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, lc.getSearchQuery());
        // Wrapping marks the element as Obrolin's for isObrolinLookupElement and hence for the
        // weigher.
        return new ObrolinLookupElement<>(lookupElementBuilder);
    }

    /**
     * Runs when the user picks the item: reports the selection with its index and whether a prolog
     * exists, then inserts the prolog with its types at the start of the line where insertion
     * began; any failure is only logged.
     */
    private void handleCompletionInsert(InsertionContext insertContext, final CompletionEvents.AnonymousEventData eventData, @NotNull final Editor editor, @NotNull final Project project, @NotNull final PsiFile file, final LocalCompletion lc, final int selectionIndex, final String prediction) {
        try {
            final Editor insertEditor = insertContext.getEditor();
            final Document document = insertEditor.getDocument();
            // Anchors the prolog at column 0 of the line that holds the insertion start, whatever
            // column the item itself was inserted at.
            final int startPrologOffset =
                    document.getLineStartOffset(document.getLineNumber(insertContext.getStartOffset()));
            final Collection<String> prolog = lc.getProlog();
            CompletionEvents.menuSelected(
                    eventData,
                    selectionIndex,
                    prediction,
                    !prolog.isEmpty(),
                    lc.getExpressionType(),
                    lc.getManualCompletionsAction());
            CompletionEditorUtils.insertPrologText(
                    insertContext.getEditor(),
                    startPrologOffset,
                    prolog,
                    lc.getPrologTypes(),
                    lc.getUsedTypes(),
                    file);
        } catch (final Exception e) {
            ObrolinUtils.LOG.warn("Error in " + eventData.getSubKind().toString() + " completion insert handler", e);
        }
    }

    protected abstract ElementPattern<? extends PsiElement> getPlacePattern();

    final CompletionType getCompletionType() {
        return this.providerKind.getCompletionType();
    }

    /**
     * An empty result makes the query fall back to the whole file at the editor position.
     */
    protected abstract Optional<PsiElement> getElementForQuery(CompletionParameters parameters);

    @NotNull
    private DataContainer initContainer() {
        return new DataContainer(providerKind, appendSemicolon());
    }

    /**
     * Asked once per call, through initContainer.
     */
    protected abstract boolean appendSemicolon();

    // Return true if an input position is followed by a text (trimmed). The method is used for
    // figuring out
    // if a semicolon needs to be added
    private boolean isFollowedByText(final Document document, final int offset) {
        final int line = document.getLineNumber(offset);
        final int endOffset = document.getLineEndOffset(line);
        // With "foo(|)" the text after the caret is ")" so this returns true; text of only spaces
        // trims to empty and returns false.
        return !document.getText(TextRange.create(offset, endOffset)).trim().isEmpty();
    }

    /**
     * Per-call state shared by the query lambda, the main path and the catch blocks; volatile
     * fields make a write from one thread visible to another.
     */
    class DataContainer {
        private volatile String triggeredElement;
        @NotNull private volatile ProviderKind elementSubKind;
        private volatile boolean appendSemicolon;

        DataContainer(@NotNull final ProviderKind elementSubKind, final boolean appendSemicolon) {
            this.elementSubKind = elementSubKind;
            this.appendSemicolon = appendSemicolon;
        }

        void setElement(@NotNull final PsiElement element) {
            // Stores the element's toString form, which is what the events report, not the element
            // itself.
            this.triggeredElement = element.toString();
        }
    }
}
