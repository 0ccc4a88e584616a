/*
 * Offers assignment and declaration completions for Java code. It uses a PSI pattern to decide
 * where the caret counts as an assignment position: after '=', or, depending on persisted
 * settings, before the '=' or after 'new'/'return'. It then builds a query around the enclosing
 * statement and turns the returned LocalCompletion predictions into lookup elements in the result
 * set. The single enum instance holds the pattern and lookup factory, both built once in the
 * constructor from the settings at that time. Declaration completions fetch predictions for a
 * variable with a bounded wait, add them with a "name = " prefix and register a lookup listener
 * carrying event data.
 */
package com.obrolin.intellij.lean.assistant.completion.local.assignment;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinCompletionType;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.ExpressionLookupElementFactory;
import com.obrolin.intellij.lean.assistant.completion.local.LocalCompletionGetter;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.JavaMemberNameCompletionContributor;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.ObjectPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiResourceVariable;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AssignmentCompletionHelper {
    INSTANCE;
    /**
     * Upper bound on declaration predictions kept after class-path filtering in
     * addDeclarationCompletions.
     */
    private static final int MAX_DECLARATION_SUGGESTIONS = 3;
    /**
     * Wait passed to LocalCompletionGetter.getCompletions outside unit tests; the setting picks
     * between 100 and 1.
     */
    private static final long MAX_REQUEST_WAITING_TIME = ObrolinUtils.isWaitForResponseInPopup() ? 100 : 1;
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
    /**
     * Chosen once at class load: unit-test mode gets the longer 2000 wait so tests see responses.
     */
    private static final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;
    /**
     * Leaf texts that count as an assignment operator; afterLeaf matches when the previous leaf
     * has one of these texts.
     */
    private final String[] ASSIGNMENT_PATTERN_CHARS = new String[]{"="};
    /**
     * Built once in the constructor, so settings changed later are not seen by this instance.
     */
    private ElementPattern<PsiElement> assignmentPattern;
    private ExpressionLookupElementFactory expressionLookupElementFactory;

    AssignmentCompletionHelper() {
        initAssignmentPattern();
        expressionLookupElementFactory = new ExpressionLookupElementFactory();
    }

    /**
     * Chooses among three patterns by persisted settings, checked in order: before-equals mode
     * wins over after-new mode, and with neither, only positions right after '=' match.
     */
    private void initAssignmentPattern() {
        if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive()) {
            assignmentPattern = new ObjectPattern<PsiElement, ObjectPattern.Capture<PsiElement>>(PsiElement.class) {
                private final ElementPattern afterAssignmentCharsPattern = PsiJavaPatterns.psiElement().afterLeaf(ASSIGNMENT_PATTERN_CHARS);
                private final ElementPattern whiteSpacePattern = PsiJavaPatterns.psiElement().whitespace();
                // Matches an element whose preceding siblings, skipping whitespace, end in a
                // declaration statement, e.g. what is typed after "int count " before any '='.
                private final ElementPattern afterDeclarationStatementPattern = PsiJavaPatterns.psiElement().afterSiblingSkipping(PsiJavaPatterns.psiElement().whitespace(), PsiJavaPatterns.psiElement(PsiDeclarationStatement.class));
                // Matches an element preceded by a field, skipping modifier lists.
                private final ElementPattern afterFieldDeclarationPattern = PsiJavaPatterns.psiElement().afterSiblingSkipping(PsiJavaPatterns.or(PsiJavaPatterns.psiElement(PsiModifierList.class))
                        , PsiJavaPatterns.psiElement(PsiField.class));
                private final ElementPattern insideIdentifierPattern = PsiJavaPatterns.psiElement().inside(PsiJavaPatterns.psiElement(PsiIdentifier.class));

                @Override
                public boolean accepts(@Nullable Object o, ProcessingContext context) {
                    try {
                        // A position right after '=' always matches, whatever the tree around it.
                        if (afterAssignmentCharsPattern.accepts(o, context)) {
                            return true;
                        }
                        // An identifier that does not start at its parent's start sits inside a
                        // longer construct, so it is not taken as the start of an assignment.
                        if (o instanceof PsiIdentifier && ((PsiIdentifier) o).getStartOffsetInParent() > 0) {
                            return false;
                        }
                        PsiElement e = (PsiElement) o;
                        // Named grandPa but holds e's parent; parent below then holds e's
                        // grandparent, which is what the sibling patterns test.
                        PsiElement grandPa = (e == null) ? null : e.getParent();
                        if (grandPa == null) {
                            return false;
                        }
                        PsiElement parent = grandPa.getParent();
                        // The declaration case also needs whitespace before the grandparent, e.g.
                        // the caret's statement separated by a space from "String name".
                        if (whiteSpacePattern.accepts(parent.getPrevSibling(), context)) {
                            if (afterDeclarationStatementPattern.accepts(parent, context)) {
                                return true;
                            }
                        }
                        if (afterFieldDeclarationPattern.accepts(parent, context)) {
                            return true;
                        }
                        return false;
                    } catch (RuntimeException ex) {
                        ObrolinUtils.LOG.warn("Error checking pattern for assignment completion", ex);
                        return false;
                    }
                }
            };
        } else if (ObrolinPersistentState.getInstance().getState().isAssignmentCompletionAfterNewActive()) {
            // When returns are enabled, this matches a position after "return", skipping
            // whitespace, comments and errors; otherwise it never matches.
            ElementPattern afterReturnPattern = ObrolinUtils.isShowAssignmentCompletionsAfterReturn() ? PsiJavaPatterns.psiElement().afterLeafSkipping(
                    PlatformPatterns.psiElement().whitespaceCommentEmptyOrError(),
                    PlatformPatterns.psiElement().withText("return")) : StandardPatterns.alwaysFalse();
            // Matches after '=', or after "new" when inside an assignment, declaration, field or
            // resource variable, or after return when enabled; e.g. "List<String> x = new "
            // matches through the "new" branch.
            assignmentPattern = PsiJavaPatterns.or(PsiJavaPatterns.psiElement().afterLeaf(ASSIGNMENT_PATTERN_CHARS),
                    PsiJavaPatterns.psiElement().afterLeafSkipping(PsiJavaPatterns.psiElement().whitespace(), PsiJavaPatterns.psiElement().withText("new")).andOr(
                            PsiJavaPatterns.psiElement().inside(PsiAssignmentExpression.class),
                            PsiJavaPatterns.psiElement().inside(PsiDeclarationStatement.class),
                            PsiJavaPatterns.psiElement().inside(PsiField.class),
                            PsiJavaPatterns.psiElement().inside(PsiResourceVariable.class))
                    , afterReturnPattern);
        } else {
            assignmentPattern = PsiJavaPatterns.psiElement().afterLeaf(ASSIGNMENT_PATTERN_CHARS);
        }
    }

    /**
     * Takes the position's grandparent as the focal statement, adjusts it in before-equals mode
     * and for new-expressions, hands it to the optional consumer and builds a query from it.
     * Returns null with a logged warning when the position has no parent or the focal element is
     * null.
     */
    @Nullable
    private static QueryEventBuilder makeQuery(@NotNull CompletionParameters parameters, @Nullable Consumer<PsiElement> focalElementCounsmer,
                                               @Nullable String relativeEndPoint) {
        PsiElement focalElement;
        PsiElement position = parameters.getPosition();
        if (position.getParent() != null) {
            focalElement = position.getParent().getParent();
            if (ObrolinPersistentState.getInstance().getState().isAssignmentBeforeEqualsActive()) {
                // before '=' is typed the declaration may be parsed differently, so look back for the declared element
                PsiElement tempElement;
                if (focalElement instanceof PsiExpressionStatement) {
                    // The previous visible leaf becomes the focus if it is a declaration
                    // statement; if it is an identifier whose parent is a local variable, that
                    // variable is used instead.
                    tempElement = PsiTreeUtil.prevVisibleLeaf(focalElement);
                    if (tempElement instanceof PsiDeclarationStatement) {
                        focalElement = tempElement;
                    } else if (tempElement instanceof PsiIdentifier
                            && (tempElement = tempElement.getParent()) instanceof PsiLocalVariable) {
                        focalElement = tempElement;
                    }
                } else if (focalElement instanceof PsiTypeElement && (tempElement = PsiTreeUtil.prevVisibleLeaf(focalElement)) instanceof PsiIdentifier) {
                    focalElement = tempElement.getParent();
                }
            }
            if (focalElement != null) {
                // For "x = new " the grandparent is the new-expression; its parent is the
                // assignment or variable context the query is built from.
                if (focalElement instanceof PsiNewExpression) {
                    focalElement = focalElement.getParent();
                }
                if (focalElementCounsmer != null) {
                    focalElementCounsmer.accept(focalElement);
                }
                return LocalCompletionGetter.makeQuery(parameters.getEditor(), focalElement, parameters.isAutoPopup(), null, relativeEndPoint);
            }
        }
        // Logged with a fresh exception so the warning carries a stack trace, with position,
        // parent and grandparent in the message.
        ObrolinUtils.LOG.warn("Missing focal parent.", new RuntimeException("Failed to find focal element for expression completion. Consider re-using old code as fallback. Position = " +
                parameters.getPosition() + ", position parent = " + parameters.getPosition().getParent() + ", position grandparent = " +
                (position.getParent() == null ? null : parameters.getPosition().getParent().getParent())));
        return null;
    }

    @NotNull
    public final ElementPattern<PsiElement> getAssignmentPattern() {
        return assignmentPattern;
    }

    @Nullable
    public static QueryEventBuilder makeQuery(@NotNull CompletionParameters parameters, @Nullable Consumer<PsiElement> focalElementCounsmer) {
        return makeQuery(parameters, focalElementCounsmer, null);
    }

    @Nullable
    static QueryEventBuilder makeVariableQuery(@NotNull CompletionParameters parameters, @NotNull PsiVariable focalElement) {
        return LocalCompletionGetter.makeQuery(parameters.getEditor(), focalElement, parameters.isAutoPopup());
    }

    @Nullable
    public static QueryEventBuilder makeQueryAtEndpoint(@NotNull String relativeEndPoint, @NotNull CompletionParameters parameters) {
        return makeQuery(parameters, null, relativeEndPoint);
    }

    /**
     * Creates lookup elements for each prediction of each completion covered in the class path.
     * Start matches are added at once, up to the configured maximum, and the method then returns;
     * elements that match the prefix elsewhere are held back and appended to fill the remaining
     * slots. For example, with a maximum of 3, one start match and four other matches, one is
     * added and then two of the four.
     */
    public final void addLookupElements(@NotNull List<LocalCompletion> assignmentCompletions, @NotNull CompletionParameters parameters, int placeNumberInSuggestion,
                                        @NotNull String lookupStringPrefix, @Nullable PsiType varType, @NotNull CompletionResultSet result,
                                        @NotNull ObrolinCompletionType obrolinCompletionType) {

        final Editor editor = parameters.getEditor();
        Project project = editor.getProject();
        if (project == null) {
            throw new IllegalStateException("Cannot add assignment completions when project is null");
        }
        // Whether non-blank text follows the caret on its line is passed to each lookup element.
        boolean followedByText = isFollowedByText(editor.getDocument(), parameters.getOffset());
        Icon privateIcon = null;
        int alreadyAdded = 0;
        List<ObrolinLookupElement> prefixMismaches = new ArrayList<>(5);
        int maxAssignmentCompletionsToShow = ObrolinUtils.getMaxAssignmentCompletionsToShow();
        for (LocalCompletion completion : assignmentCompletions) {
            // The private icon is fetched lazily, once the first private completion is seen.
            if (completion.isPrivate() && privateIcon == null) {
                privateIcon = ObrolinIcons.getPrivateIcon();
            }
            Icon icon = completion.isPrivate() ? privateIcon : ObrolinIcons.OBROLIN_BLUE;
            String[] rawCompletions = completion.getPredictionsWithoutOpenVariables();
            boolean coveredInClassPath;
            // Completions outside the class path are skipped, so coveredInClassPath is true
            // whenever it reaches the factory.
            if (!(coveredInClassPath = CompletionUtils.isCoveredInClassPath(project, parameters.getOriginalFile(), completion))) {
                continue;
            }
            // Index a is passed to the factory as the prediction's position within its completion.
            for (int a = 0; a < rawCompletions.length; a++) {
                try {
                    String methodCallWithoutSemicolon = rawCompletions[a];
                    ObrolinLookupElement completionLookupElement = expressionLookupElementFactory.createAssignmentLookupElement(editor, project,
                            parameters.getOriginalFile(), completion, methodCallWithoutSemicolon, a, placeNumberInSuggestion,
                            icon, followedByText, lookupStringPrefix, varType, coveredInClassPath);
                    completionLookupElement.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_TYPE, obrolinCompletionType);
                    if (result.getPrefixMatcher().isStartMatch(completionLookupElement)) {
                        result.addElement(completionLookupElement);
                        alreadyAdded++;
                        // Returns as soon as the maximum of start matches is reached; held-back
                        // prefix matches are then not added.
                        if (alreadyAdded == maxAssignmentCompletionsToShow) {
                            return;
                        }
                    } else if (result.getPrefixMatcher().prefixMatches(completionLookupElement)) {
                        prefixMismaches.add(completionLookupElement);
                    }
                    // Decremented for every element created, whether it matched or not; a failure
                    // while creating it skips the decrement, so earlier predictions carry higher
                    // numbers.
                    placeNumberInSuggestion--;
                } catch (Exception e) {
                    ObrolinUtils.handleException(e, "Error creating expression completion lookup element");  //keep trying the remaining items
                }
            }
        }
        try {
            // Fills only the slots left after start matches, and min keeps subList in bounds; e.g.
            // five held back and one slot left adds just the first.
            result.addAllElements(prefixMismaches.subList(0, Math.min(prefixMismaches.size(), (maxAssignmentCompletionsToShow - alreadyAdded))));
        } catch (Throwable e) {
            ObrolinUtils.handleException(e, "Error adding prefix mismatch completion lookup elements");
        }
    }

    /**
     * Result set that passes each valid, prefix-matching element to its consumer rather than to a
     * real lookup. getIjTopNameSuggestion uses it to capture the member-name contributor's output.
     * Advertisements and restart requests are ignored.
     */
    static class DummyCompletionResultSetImpl extends CompletionResultSet {
        private final CompletionParameters myParameters;
        private final CompletionSorter mySorter;

        public DummyCompletionResultSetImpl(PrefixMatcher prefixMatcher, com.intellij.util.Consumer<? super CompletionResult> consumer, CompletionContributor contributor, CompletionParameters parameters) {
            super(prefixMatcher, consumer, contributor);
            myParameters = parameters;
            // Default platform sorter for these parameters and prefix, used when wrapping
            // elements.
            mySorter = CompletionService.getCompletionService().defaultSorter(myParameters, prefixMatcher);
        }

        @Override
        public void addElement(@NotNull LookupElement element) {
            // Honours cancellation of the running completion before each element.
            ProgressManager.checkCanceled();
            if (!element.isValid()) {
                return;
            }
            // wrap yields null for elements the prefix matcher rejects, so only matches reach the
            // consumer.
            CompletionResult wrapped = CompletionResult.wrap(element, getPrefixMatcher(), mySorter);
            if (wrapped != null) {
                passResult(wrapped);
            }
        }

        @NotNull
        @Override
        public CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
            // Reuses this instance for an equal matcher; otherwise a new set shares the same
            // consumer, so results still land in the same collection.
            if (matcher.equals(getPrefixMatcher())) {
                return this;
            }
            return new DummyCompletionResultSetImpl(matcher, getConsumer(), myContributor, myParameters);
        }

        @NotNull
        @Override
        public CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
            return withPrefixMatcher(getPrefixMatcher().cloneWithPrefix(prefix));
        }

        @NotNull
        @Override
        public CompletionResultSet withRelevanceSorter(@NotNull CompletionSorter sorter) {
            // Returns a new set with the same matcher and consumer; its sorter is the default one
            // its constructor builds.
            return new DummyCompletionResultSetImpl(getPrefixMatcher(), getConsumer(), myContributor, myParameters);
        }

        @Override
        public void addLookupAdvertisement(@NotNull String text) {
        }

        @NotNull
        @Override
        public CompletionResultSet caseInsensitive() {
            // Same prefix with a camel-hump matcher whose case sensitivity is off.
            return withPrefixMatcher(new CamelHumpMatcher(getPrefixMatcher().getPrefix(), false));
        }

        @Override
        public void restartCompletionOnPrefixChange(ElementPattern<String> prefixCondition) {
        }

        @Override
        public void restartCompletionWhenNothingMatches() {
        }
    }

    /**
     * True when the text from the caret to the end of its line has non-whitespace, e.g. a caret
     * before ");" gives true and a caret at line end gives false.
     */
    public final boolean isFollowedByText(@NotNull Document document, int caretOffset) {
        String lineEnding = document.getText(TextRange.create(caretOffset, document.getLineEndOffset(document.getLineNumber(caretOffset))));
        boolean isFollowedByNonWhiteText = !lineEnding.trim().isEmpty();
        return isFollowedByNonWhiteText;
    }

    /**
     * Runs the platform member-name contributor into a capturing result set and sorts the
     * prioritized suggestions: non-start matches come before start matches, then by ascending
     * priority. It takes the last one and returns its text and priority if it starts with the
     * typed prefix, otherwise the prefix with priority -100. The result is empty only when a field
     * name position got no suggestions.
     */
    public final Optional<Pair<String, Double>> getIjTopNameSuggestion(@NotNull CompletionParameters parameters, @NotNull PrefixMatcher prefixMatcherOriginally) {
        // LinkedHashSet drops duplicate elements and keeps contributor order before sorting.
        Set<LookupElement> ijNameSuggestions = new LinkedHashSet<>();
        JavaMemberNameCompletionContributor mutableContributor = new JavaMemberNameCompletionContributor();
        DummyCompletionResultSetImpl mutablePrefixMatchingResultSet = new DummyCompletionResultSetImpl(prefixMatcherOriginally, (result) ->
                ijNameSuggestions.add(result.getLookupElement()), mutableContributor, parameters);
        mutableContributor.fillCompletionVariants(parameters, mutablePrefixMatchingResultSet);
        if(ijNameSuggestions.isEmpty() && PlatformPatterns.psiElement().withParent(PsiField.class).accepts(parameters.getPosition())) {
            return Optional.empty(); //no name suggestions for class fields
        }
        // Elements that are not PrioritizedLookupElement are dropped, since their priority is
        // needed for sorting.
        List<PrioritizedLookupElement> ijOrderedNameSuggestions = ijNameSuggestions.stream().map((elem) ->
                        (elem == null) ? null : elem.as(ClassConditionKey.create(PrioritizedLookupElement.class)))
                .filter(Objects::nonNull).sorted((lhs, rhs) -> compareNameSuggestions(lhs, rhs, mutablePrefixMatchingResultSet.getPrefixMatcher()))
                .collect(Collectors.toList());
        String prefix = prefixMatcherOriginally.getPrefix();
        // reduce keeps the last element, the best after the ascending sort; a null from map
        // becomes empty, so orElse falls back to the prefix.
        return Optional.of(ijOrderedNameSuggestions.stream().reduce((fst, snd) -> snd).map(it -> it.getLookupString().startsWith(prefix) ? new Pair<>(it.getLookupString(), it.getPriority()) : null)
                .orElse(new Pair<>(prefix, -100.0))); //fall back to the typed prefix
    }

    private int compareNameSuggestions(PrioritizedLookupElement lhs, PrioritizedLookupElement rhs, PrefixMatcher prefixMatcher) {
        // Boolean order puts false before true, so start matches sort after the others and win in
        // the reduce above.
        return Comparator.<PrioritizedLookupElement, Boolean>comparing(prefixMatcher::isStartMatch).thenComparingDouble(PrioritizedLookupElement::getPriority).compare(lhs, rhs);
    }

    /**
     * Fetches predictions for the variable with a bounded wait and keeps up to three covered in
     * the class path. It adds them tagged as declaration completions and registers a lookup
     * listener carrying the event data. A timeout is reported as an event instead.
     */
    public final void addDeclarationCompletions(@NotNull CompletionParameters parameters, @NotNull PsiVariable localVariable, @NotNull String varName,
                                                int placeNumberInSuggestion, @NotNull CompletionResultSet resultHolder) {
        // The variable's toString text is used as the triggered element in the event data and
        // timeout reports.
        String varClass = localVariable.toString();
        QueryEventBuilder query = makeVariableQuery(parameters, localVariable);
        Completions<LocalCompletion> declarationCompletions;
        try {
            declarationCompletions = LocalCompletionGetter.getCompletions(query, MAX_WAITING_TIME);
            // query may be null; checking it here keeps the getPayload call below from failing.
            if (query != null && declarationCompletions.hasCompletions()) {
                List<LocalCompletion> declarationsList = declarationCompletions.getCompletions().stream().filter((comp) ->
                        CompletionUtils.isCoveredInClassPath(parameters.getPosition().getProject(), parameters.getOriginalFile(), comp))
                        .limit(MAX_DECLARATION_SUGGESTIONS).collect(Collectors.toList());
                CompletionEvents.AnonymousEventData event = new CompletionEvents.AnonymousEventData(ProviderKind.DECLARATION, parameters.getPosition()
                        .getProject(), query.getPayload(), JavaLanguage.INSTANCE, declarationsList).withTriggeredElement(varClass)
                        .withCustomMenu(parameters.isAutoPopup()).withAfterEquals(false).setWithoutOpenVariables(true);
                // Any prefix change restarts completion, so these suggestions are rebuilt for the
                // new prefix.
                resultHolder.restartCompletionOnAnyPrefixChange();
                // varName plus " = " goes in as the lookup string prefix, e.g. "count = " for a
                // variable named count.
                INSTANCE.addLookupElements(declarationsList, parameters, placeNumberInSuggestion, varName + " = ",
                        localVariable.getType(), resultHolder, ObrolinCompletionType.DECLARATION);
                CompletionsListenerHelper.INSTANCE.registerLookupListener(new CompletionsLookupListener(event), parameters.getEditor());
            }
        } catch (QueryTimeoutException e) {
            // A timeout adds no lookup elements; it is recorded with the wait used and whether the
            // cache was hit.
            CompletionEvents.gotTimeout(parameters.getPosition().getProject(), ProviderKind.DECLARATION, "Menu", query == null ? null :
                    query.getPayload(), varClass, MAX_WAITING_TIME, e.isCacheHit(), Language.JAVA);
        }
    }
}
