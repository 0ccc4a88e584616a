/*
 * Supplies ranked method suggestions for Java member-access completion, meaning a dot inside a
 * class. It combines a remote query, a local learned model and, when an expected type exists, an
 * assignment-expression query that runs in parallel on a small thread pool.
 * innerFillCompletionVariants gathers these results and ranks the top five methods into a
 * signature-to-priority map. It then runs the remaining contributors itself and routes each of
 * their items either into its own lists, where items are marked, re-iconed and given
 * bound-argument variants, or into a plain list. All lists are passed with one shared sorter whose
 * priority weigher puts the marked items first. Insert handlers on method items start prefetch
 * queries, and the listener fields are overwritten on each call after the previous listener is
 * detached from the active lookup.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ExceptionInOtherContributor;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.ICompletionSearchQueryData;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.NonBlockingQueryBuilder;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.ExpressionLookupElementFactory;
import com.obrolin.intellij.lean.assistant.completion.local.LocalCompletionGetter;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.local.LocalModel;
import com.obrolin.intellij.lean.psi.DeclarationInformation;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.google.common.collect.ImmutableList;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaCompletionUtil;
import com.intellij.codeInsight.completion.JavaMethodCallElement;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.codeInsight.template.postfix.completion.PostfixTemplateLookupElement;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.swing.Icon;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance holds the fetcher, the factory, the insert handler and the listener fields, and
 * reuses them across every completion call it receives.
 */
public class MethodsCompletionContributor extends PerformanceCompletionContributor {

    /**
     * Timeout in milliseconds for every remote and assignment query, applied through
     * MAX_WAITING_TIME. It is 100 when the popup should wait for responses, and 1 otherwise, so in
     * that case only responses arriving within about a millisecond are used.
     */
    private static final long MAX_REQUEST_WAITING_TIME_MILLIS = ObrolinUtils.isWaitForResponseInPopup() ? 100 : 1;
    private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
    private static final long MAX_WAITING_TIME = MAX_REQUEST_WAITING_TIME_MILLIS;
    /**
     * Cap on assignment items passed to the result set. They are sorted by descending priority
     * first, so with priorities 12, 11, 10 and 9 the first three pass and 9 is dropped.
     */
    private static final int MAX_ASSIGNMENT_METHOD_COMPLETIONS = 3;

    private static final boolean disabled;

    static {
        // Evaluated once when the class is loaded. When true, isValid returns false for every call
        // for as long as the class stays loaded.
        disabled = ObrolinUtils.hasMultiplePlugins();
    }

    /**
     * Matches a completion position inside a class body whose preceding leaf is ".", as in
     * "list.|" or "list.ad|". Only such positions, in basic completion, make isValid return true.
     */
    private static final PsiJavaElementPattern.Capture<PsiElement> validPositionExpression =
            PsiJavaPatterns.psiElement().inside(PsiJavaPatterns.psiClass()).and(PsiJavaPatterns.psiElement().afterLeaf("."));
    /**
     * Four worker threads shared by every instance. getAllCompletions runs the remote method fetch
     * and the assignment fetch on them, so both can be in flight at once.
     */
    private static final Executor completionsGetterExecutor = Executors.newFixedThreadPool(4);


    private final ExpressionLookupElementFactory expressionLookupElementFactory;
    /**
     * One fetcher serves both the fill path and the insert handler built in the constructor, so
     * prefetches issued after insertion go through the same object as the ordinary queries.
     */
    private final MethodCompletion methodCompletionsFetcher;
    /**
     * Last lookup listener attached by registerLookupListener. It is kept so the next registration
     * can detach it from the active lookup before attaching a replacement.
     */
    private CompletionsLookupListener currentListener;
    /**
     * Works like currentListener, but isValid sets it for positions that are not member accesses.
     */
    private ClassCompletionsListener currentClassCompletionsListener;
    /**
     * Created once and reused for every method item. processLookupElement wraps each PsiMethod
     * item with it before applying any other decoration.
     */
    private InsertHandler methodSuggestionInsertHandler;


    public MethodsCompletionContributor() {
        expressionLookupElementFactory = new ExpressionLookupElementFactory();
        methodCompletionsFetcher = new MethodCompletion(Language.JAVA);
        methodSuggestionInsertHandler = new MethodsCompletionContributor.MethodSuggestionInsertHandler(methodCompletionsFetcher);
    }

    /**
     * Returns true only for basic completion at a member-access position, while disabled is false
     * and the bridge reports alive. Every other position returns false but, as a side effect,
     * attaches a fresh ClassCompletionsListener to the active lookup. When no lookup is shown yet,
     * nothing is attached.
     */
    @Override
    public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        if (disabled || !AssistantBridge.instance().isAlive()) {
            return false;
        }

        if (parameters.getCompletionType() == CompletionType.BASIC && validPositionExpression.accepts(parameters.getPosition())) {
            return true;
        }

        LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());

        if (activeLookup != null) {
            // Detaching first keeps repeated invocations on the same lookup from stacking several
            // class-completion listeners.
            if (currentClassCompletionsListener != null)
                activeLookup.removeLookupListener(currentClassCompletionsListener);

            currentClassCompletionsListener = new ClassCompletionsListener();
            activeLookup.addLookupListener(currentClassCompletionsListener);
        }

        return false;
    }

    @Override
    public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Declared outside the try so the catch block can still log the invocation context when a
        // later step fails.
        QueryEventBuilder queryBuilder = null;
        try {
            queryBuilder = methodCompletionsFetcher.getQueryEventBuilder(parameters.getPosition(), parameters.isAutoPopup());
            // A null builder means no query can be built for this position. Returning here adds
            // nothing and skips stopHere, so the other contributors still run as usual.
            if (queryBuilder == null) {
                return;
            }

            // These are the types the position is expected to produce, such as an assignment
            // target or a cast type. A non-empty set switches to the path that also fetches
            // assignment suggestions, and it suppresses the System.out.println shortcut.
            Set<PsiType> expectedTypes = CompletionUtils.getExpectedTypes(parameters, CompletionUtils.getCastType(parameters.getPosition()));
            boolean returnTypeUsed = !expectedTypes.isEmpty();

            Optional<Completions<MethodCompletionBean>> methodCompletionsMaybe;
            Optional<Completions<LocalCompletion>> assignmentCompletionsMaybe;

            Project project = parameters.getOriginalFile().getProject();
            String triggeredElement = CompletionUtils.getTriggeredElementString(parameters.getPosition());

            if (returnTypeUsed) {
                // Removes the variable being declared at the position from the query context
                // before any query runs. In "int n = counter.|", n is then neither sent in the
                // context nor matched later as a bound argument.
                removeCurrentDeclaredVariables(parameters, queryBuilder);
                Pair<Optional<Completions<MethodCompletionBean>>, Optional<Completions<LocalCompletion>>> allCompletions =
                        getAllCompletions(parameters, queryBuilder, expectedTypes.iterator().next(), triggeredElement);
                methodCompletionsMaybe = allCompletions.getFirst();
                assignmentCompletionsMaybe = allCompletions.getSecond();
            } else {
                methodCompletionsMaybe = getMethodCompletions(queryBuilder, project, triggeredElement);
                assignmentCompletionsMaybe = Optional.empty();
            }

            LocalModel localModel = LocalModel.getModelFor(project);
            // The local model is queried synchronously on every call, whether the remote path
            // returned, came back empty or timed out.
            Completions methodLocalCompletions = localModel.getMethodCompletions(queryBuilder);

            boolean isAssignmentActive = assignmentCompletionsMaybe.isPresent() && assignmentCompletionsMaybe.get().hasCompletions();
            // Fallback when no source produced anything, leaving only the System.out.println
            // shortcut possible. The method returns without running the other contributors or
            // calling stopHere, so the platform's own items still appear normally.
            if (!methodCompletionsMaybe.map(Completions::hasCompletions).orElse(false) && !isAssignmentActive && !methodLocalCompletions.hasCompletions()) {
                List<CompletionResult> results = new ArrayList<>();
                processSpecialCompletions(results, result, queryBuilder, project, returnTypeUsed, Optional.empty());
                if (!results.isEmpty()) {
                    registerLookupListener(parameters, result, localModel, queryBuilder, returnTypeUsed, Collections.emptyList(), triggeredElement, expectedTypes);
                    addCompletionsToResultSet(result, Collections.emptyList(), results, Collections.emptyList());
                } else {
                    Result responseResult = methodCompletionsMaybe.map(Completions::getResult).orElse(Result.EMPTY);
                    // A missed opportunity is reported only when the remote query succeeded but
                    // returned nothing, and the local model has been modified at least once. A
                    // timeout maps to Result.EMPTY, so it never reports here.
                    if (responseResult == Result.SUCCESS && localModel.getLastModified() != null) {
                        CompletionEvents.missedOpportunity(ProviderKind.METHOD, project, queryBuilder.getPayload(), localModel.getLearningStatistics());
                    }
                }
                return;
            }

            // Assignment suggestions are keyed by the signature of their first used method and
            // restricted to the queried class. Otherwise the map is empty, so later lookups by
            // signature simply miss.
            Map<MethodSignature, List<Pair<LocalCompletion, Double>>> assignmentCompletions =
                    isAssignmentActive ?
                            getAssignmentCompletionsMap(assignmentCompletionsMaybe, queryBuilder.getPayload().getQualifiedClassName()) :
                            Collections.emptyMap();

            boolean isClassReference = queryBuilder.getPayload().isClassReference();
            // Generic parameters of the element type at the position are passed to
            // getTopRelevantCompletions as the expected return type.
            String expectedMethodReturnType = methodCompletionsFetcher.getElementType(parameters.getPosition()).getGenericParameters();

            List<MethodCompletionBean> mergedRemoteLocalCompletions = new ArrayList<>();

            // Remote completions come before local ones in the merged list, and
            // getTopRelevantCompletions keeps at most five of them for marking.
            methodCompletionsMaybe.ifPresent(completions -> mergedRemoteLocalCompletions.addAll(completions.getCompletions()));
            mergedRemoteLocalCompletions.addAll(methodLocalCompletions.getCompletions());

            List<MethodCompletionBean> topRelevantCompletions =
                    CompletionUtils.getTopRelevantCompletions(parameters, expectedMethodReturnType, mergedRemoteLocalCompletions, isClassReference, 5);

            // Turns the ranked list into per-signature priorities, icons and percentages;
            // getRelevantMetohdsMap shows how the numbers are derived.
            Map<MethodSignature, CompletionBeanData> relevantCompletions = getRelevantMetohdsMap(topRelevantCompletions);


            // Runs after the queries have been sent, so later bound-argument matching in
            // addBoundCompletion never passes the receiver to its own method, as in list.add(list)
            // for "list.|".
            removeMethodTargetFromContextVariables(parameters, queryBuilder.getPayload().getContext().getAllVariablesByType());

            ArrayList<CompletionResult> notObrolinResults = new ArrayList<>();
            List<CompletionResult> obrolinMethodResults = new ArrayList<>();
            List<CompletionResult> obrolinAssignmentResults = new ArrayList<>();

            try {
                // A separate final copy is needed because queryBuilder is assigned twice and so
                // cannot be captured by the anonymous consumer below.
                QueryEventBuilder finalQueryBuilder = queryBuilder;
                runRemainingContributors(result, parameters, new com.intellij.util.Consumer<CompletionResult>() {
                    // Flag that builds the println shortcut only once, from the first item another
                    // contributor produces, reusing that item's matcher and sorter. If no other
                    // contributor yields anything, the shortcut is never added on this path.
                    boolean specialCompletionsAdded = false;

                    @Override
                    public void consume(CompletionResult completionResult) {
                        if (!specialCompletionsAdded) {
                            specialCompletionsAdded = true;
                            processSpecialCompletions(obrolinMethodResults, result, finalQueryBuilder, project, returnTypeUsed, Optional.of(completionResult));
                        }
                        // Routes each other-contributor item into one of the three lists.
                        // processLookupElement describes which items are dropped or passed
                        // directly instead.
                        processLookupElement(parameters, result, finalQueryBuilder, relevantCompletions, completionResult, obrolinMethodResults, obrolinAssignmentResults, notObrolinResults, assignmentCompletions);
                    }
                }, false);
            } catch (RuntimeException e) {
                // The wrapped exception is caught by the outer Throwable catch and handed to
                // handleException together with the context message.
                throw new ExceptionInOtherContributor("Error running remaining contributors from methods completions contributor", e);
            }

            if (!obrolinMethodResults.isEmpty() || !obrolinAssignmentResults.isEmpty()) {
                // The listener receives topRelevantCompletions for analytics only when at least
                // one item of this contributor reached one of its lists.
                registerLookupListener(parameters, result, localModel, queryBuilder, returnTypeUsed, topRelevantCompletions, triggeredElement, expectedTypes);
            }

            addCompletionsToResultSet(result, notObrolinResults, obrolinMethodResults, obrolinAssignmentResults);
            // The remaining contributors already ran inside runRemainingContributors and their
            // items were re-passed above under the Obrolin sorter. Stopping here keeps those
            // contributors from adding the same items a second time.
            result.stopHere();
        } catch (Throwable e) {
            // The payload is null when building the query failed, and then the message carries no
            // variables or fields.
            QueryPayload payload = ObjectCommonUtils.doIfNotNull(queryBuilder, QueryEventBuilder::getPayload);
            ObrolinUtils.handleException(e, throwable -> {
                StringBuilder msgBuilder = new StringBuilder("Failed to query method completions");
                if (payload != null) {
                    InvocationContext context = payload.getContext();
                    msgBuilder.append(". variables = ").append(context.getVariables()).append(", fields = ").append(context.getFields());
                }
                ObrolinUtils.LOG.warn(msgBuilder.toString(), throwable);
            });
        }
    }

    /**
     * Finds the enclosing variable declaration, if any, and removes its declared names from the
     * context's variable list. It also removes them from the by-type index under that variable's
     * type; a missing entry for the type is skipped. Without an enclosing variable, the context is
     * left unchanged.
     */
    private void removeCurrentDeclaredVariables(@NotNull CompletionParameters parameters, QueryEventBuilder queryBuilder) {
        PsiVariable assignmentFocal = getAssignmentFocalElement(parameters);
        if (assignmentFocal != null) {
            Set<String> declaredNames = DeclarationInformation.makeFrom(assignmentFocal).getDeclaredNames();

            InvocationContext context = queryBuilder.getPayload().getContext();

            context.removeVariablesDeclaredAt(declaredNames);

            Type type = Type.makeFrom(assignmentFocal.getType());
            List<XRefItem> varsInContext = queryBuilder.getPayload().getContext().getAllVariablesByType().get(type);
            if (varsInContext != null) {
                varsInContext.removeIf(xRefItem -> declaredNames.contains(xRefItem.identifier));
            }
        }
    }

    /**
     * Builds the analytics event data: kind, payload, language, ranked methods, trigger text and
     * the return-type flag. It then attaches a fresh CompletionsLookupListener to the active
     * lookup after detaching the previous one. With no active lookup, the data is built and
     * dropped.
     */
    private void registerLookupListener(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result,
                                        @NotNull LocalModel localModel, QueryEventBuilder queryBuilder, boolean returnTypeUsed,
                                        List<MethodCompletionBean> topRelevantCompletions, String triggeredElement, Set<PsiType> expectedTypes) {
        CompletionEvents.AnonymousEventData extraData =
                new CompletionEvents.AnonymousEventData(ProviderKind.METHOD, parameters.getOriginalFile().getProject(), queryBuilder.getPayload(),
                        JavaLanguage.INSTANCE, topRelevantCompletions).withTriggeredElement(triggeredElement).withCustomMenu(false).withReturnTypeUsed(returnTypeUsed);
        if (returnTypeUsed) {
            // Expected types are stored as canonical text, for example
            // "java.util.List<java.lang.String>", and only on the return-type path.
            extraData.withExpectedTypes(expectedTypes.stream().map(PsiType::getCanonicalText).collect(Collectors.toList()));
        }

        // Learning statistics may be null; in that case the total-type figures are left out of the
        // event data.
        Optional.ofNullable(localModel.getLearningStatistics()).ifPresent(learningStats -> learningStats.fillPayloadWithTotalTypes(extraData));
        LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());

        if (activeLookup != null) {
            if (currentListener != null)
                activeLookup.removeLookupListener(currentListener);

            currentListener = new CompletionsLookupListener(extraData);
            activeLookup.addLookupListener(currentListener);
        }
    }

    private void addCompletionsToResultSet(@NotNull CompletionResultSet result, List<CompletionResult> completions,
                                           List<CompletionResult> obrolinMethodLookupElements,
                                           List<CompletionResult> obrolinAssignmentLookupElements) {
        // The sorter is shared by all three lists. With no other-contributor items it holds only
        // the priority weigher; otherwise it is derived from the sorter of the first such item
        // alone.
        CompletionSorter sorter;
        if (completions.isEmpty()) {
            sorter = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher("methodSuggestionsWeigher"));
        } else {
            CompletionSorter completionSorter = completions.get(0).getSorter();
            if (completionSorter instanceof CompletionSorterImpl) {
                // The Obrolin weigher is inserted just before the platform's "liftShorter"
                // classifier, so Obrolin priority ranks items before shorter names are lifted.
                // Without a CompletionSorterImpl, only the Obrolin weigher orders the items.
                sorter = ((CompletionSorterImpl) completionSorter)
                        .withClassifier("liftShorter", true, CompletionSorterImpl.weighingFactory(new ObrolinPriorityWeigher("methodSuggestionsWeigher")));
            } else {
                sorter = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher("methodSuggestionsWeigher"));
            }
        }

        // Items are passed in a fixed order: Obrolin method items, then at most
        // MAX_ASSIGNMENT_METHOD_COMPLETIONS assignment items, then everything else. All of them
        // share one sorter.
        for (CompletionResult completion : obrolinMethodLookupElements) {
            // Each item is rewrapped with the result set's own prefix matcher, replacing whatever
            // matcher it carried before.
            result.passResult(CompletionResult.wrap(completion.getLookupElement(), result.getPrefixMatcher(), sorter));
        }

        // Assignment items are matched case-insensitively from the start of their text only. With
        // prefix "ge", an item "getName()" passes while "toGet()" does not.
        StartsWithPrefixMatcher assignmentMatcher = new StartsWithPrefixMatcher(result.getPrefixMatcher().getPrefix());

        obrolinAssignmentLookupElements.stream()
                .sorted((p1, p2) -> {
                    Double p1Priority = p1.getLookupElement().getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
                    Double p2Priority = p2.getLookupElement().getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);

                    if (p2Priority > p1Priority) {
                        return 1;
                    } else if (p2Priority < p1Priority) {
                        return -1;
                    }
                    return 0;
                })
                .limit(MAX_ASSIGNMENT_METHOD_COMPLETIONS)
                .forEach(c -> {
                    // wrap returns null when the matcher rejects the item, and such an item is
                    // left out of the popup.
                    CompletionResult cr = CompletionResult.wrap(c.getLookupElement(), assignmentMatcher, sorter);
                    if (cr != null) {
                        result.passResult(cr);
                    }
                });

        for (CompletionResult completion : completions) {
            // Postfix-template items keep their own matcher and sorter and are passed unchanged.
            if (completion.getLookupElement() instanceof PostfixTemplateLookupElement) {
                result.passResult(completion);
            } else {
                CompletionResult cr = CompletionResult.wrap(completion.getLookupElement(), result.getPrefixMatcher(), sorter);
                if (cr != null) {
                    result.passResult(cr);
                }
            }
        }
    }

    /**
     * Fetches remote method completions and, when enabled and possible, assignment completions in
     * parallel, then blocks until the remote fetch ends. SneakyThrows lets the final get rethrow
     * its checked exceptions undeclared; they reach the Throwable handler in
     * innerFillCompletionVariants.
     */
    @SneakyThrows
    private Pair<Optional<Completions<MethodCompletionBean>>, Optional<Completions<LocalCompletion>>> getAllCompletions(@NotNull CompletionParameters parameters,
                                                                                                                       @NotNull QueryEventBuilder queryBuilder, PsiType type, String triggeredElement) {
        // One-element arrays let the async lambdas publish their results to this frame. Both start
        // empty, so a skipped or failed fetch reads as Optional.empty().
        Optional<Completions<MethodCompletionBean>>[] methodCompletionsMaybe = new Optional[]{Optional.empty()};
        Optional<Completions<LocalCompletion>>[] assignmentCompletionsMaybe = new Optional[]{Optional.empty()};

        CompletableFuture<? extends Void> methodCompletionsCf =
                CompletableFuture.runAsync(() -> methodCompletionsMaybe[0] = getMethodCompletions(queryBuilder,
                        parameters.getOriginalFile().getProject(), triggeredElement), completionsGetterExecutor);

        CompletableFuture<? extends Void> assignmentCf;
        // The assignment fetch needs the setting on, an enclosing variable and a buildable query.
        // If any of these is missing, an already-completed future stands in for it.
        if (ObrolinPersistentState.getInstance().getState().isAssignmentMethodCompletionsActive()) {
            PsiVariable focalElement = getAssignmentFocalElement(parameters);
            Optional<QueryEventBuilder> qeb = getAssignmentQeb(parameters, type, queryBuilder.getPayload().getContext(), focalElement);
            if (qeb.isPresent()) {
                assignmentCf = CompletableFuture.runAsync(() -> {
                            assignmentCompletionsMaybe[0] =
                                    getAssignmentCompletions(qeb, focalElement, parameters.getOriginalFile().getProject());
                        }, completionsGetterExecutor)
                        .exceptionally(throwable -> {
                            // Errors in the assignment fetch are logged and turned into a normal
                            // completion, which leaves its slot empty instead of failing the whole
                            // call.
                            ObrolinUtils.LOG.warn("Error getting assignment method completions.", throwable);
                            return null;
                        });
            } else {
                assignmentCf = CompletableFuture.completedFuture(null);
            }
        } else {
            assignmentCf = CompletableFuture.completedFuture(null);
        }

        // The assignment result is awaited only when the remote fetch returned completions;
        // otherwise the call returns at once. The wait adds at most MAX_WAITING_TIME, for example
        // 100 ms, after the remote fetch. On timeout the slot holds Optional.empty() unless the
        // fetch has already written to it.
        methodCompletionsCf
                .thenAccept(aVoid -> {
                    if (!methodCompletionsMaybe[0].isPresent() || !methodCompletionsMaybe[0].get().hasCompletions()) {
                        return;
                    }

                    try {
                        assignmentCf.get(MAX_WAITING_TIME, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        ObrolinUtils.LOG.warn("Error getting assignment method completions result", e);
                    }
                }).get();
        return new Pair<>(methodCompletionsMaybe[0], assignmentCompletionsMaybe[0]);
    }

    /**
     * Adds an "out.println" item to a "System." query so it completes in one step. Priority
     * Double.MAX_VALUE ranks it above every other item that carries a priority. With an original
     * result, that result's matcher and sorter are reused; otherwise a sorter holding only the
     * priority weigher is built.
     */
    private void processSpecialCompletions(List<CompletionResult> obrolinMethodResults, @NotNull CompletionResultSet result,
                                           QueryEventBuilder queryBuilder, Project project,
                                           boolean returnTypeUsed, Optional<CompletionResult> original) {
        // Compares the queried class name exactly and requires no expected type, because println
        // returns void and could never satisfy one.
        if (!"java.lang.System".equals(queryBuilder.getPayload().getQualifiedClassName()) || returnTypeUsed) {
            return;
        }

        PsiClass printStreamClass = JavaPsiFacade.getInstance(project).findClass("java.io.PrintStream", GlobalSearchScope.allScope(project));

        if (printStreamClass == null) {
            return;
        }

        PsiMethod[] printlnMethods = printStreamClass.findMethodsByName("println", false);

        if (printlnMethods.length == 0) {
            return;
        }

        // Uses the first println overload that takes at least one argument. The tail text reads
        // "(String x)" whichever overload that turns out to be.
        PsiMethod printlnMethod = Arrays.stream(printlnMethods).filter(m -> m.getParameterList().getParameters().length > 0).findFirst().get();
        // The insert handler passes its flags straight to JavaCompletionUtil.insertParentheses to
        // add the call parentheses after "out.println".
        LookupElementBuilder element = LookupElementBuilder.create(printlnMethod, "out.println")
                .withTailText("(String x)", true).withTypeText(PsiType.VOID.getPresentableText())
                .withIcon(ObrolinIcons.OBROLIN_BLUE)
                .withInsertHandler((context, item) -> JavaCompletionUtil.insertParentheses(context, item, false, true));

        processObrolinLookupElement(element, new CompletionBeanData(Double.MAX_VALUE, ObrolinIcons.OBROLIN_BLUE, null, null));

        CompletionResult wrappedResult;
        if (original.isPresent()) {
            wrappedResult = CompletionResult.wrap(element, original.get().getPrefixMatcher(), original.get().getSorter());
        } else {
            CompletionSorter sorter = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher("specialSuggestionsWeigher"));
            wrappedResult = CompletionResult.wrap(element, result.getPrefixMatcher(), sorter);
        }
        if (wrappedResult != null) {
            obrolinMethodResults.add(wrappedResult);
        }
    }

    /**
     * Turns local-model completions into items. Each one resolves its target class, takes the
     * first method with the same name and receives the maximal priority. When percentages are
     * enabled, its weighted score times 100 becomes text, so 0.42 becomes 42.
     */
    private void processLocalCompletions(List<CompletionResult> obrolinMethodResults, CompletionResultSet result,
                                         QueryEventBuilder queryBuilder, Project project,
                                         boolean returnTypeUsed, Optional<CompletionResult> original) {
        LocalModel model = LocalModel.getModelFor(project);
        Completions methodLocalCompletions = model.getMethodCompletions(queryBuilder);

        if (methodLocalCompletions != null && methodLocalCompletions.hasCompletions()) {
            List<MethodCompletionBean> completions = methodLocalCompletions.getCompletions();
            CompletionSorter sorter = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher("specialSuggestionsWeigher"));

            completions.forEach(c -> {
                PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(c.getMethodSignature().getTargetType().getFullyQualifiedName(), GlobalSearchScope.allScope(project));
                PsiMethod[] methods = psiClass.findMethodsByName(c.getMethodSignature().getMethodName(), false);
                if (methods.length == 0) {
                    return;
                }

                PsiMethod psiMethod = Arrays.stream(methods).findFirst().get();
                LookupElementBuilder element = LookupElementBuilder.create(psiMethod, c.getMethodSignature().getMethodName())
                        .withIcon(ObrolinIcons.OBROLIN_BLUE)
                        .withInsertHandler((context, item) -> JavaCompletionUtil.insertParentheses(context, item, false, true));

                Double score = c.getWeightedScore();
                // The icon and priority are applied through processObrolinLookupElement, while the
                // score travels in the percentage field.
                processObrolinLookupElement(element, new CompletionBeanData(Double.MAX_VALUE, ObrolinIcons.OBROLIN_BLUE, score.floatValue(), null));
                CompletionResult wrappedResult = CompletionResult.wrap(element, result.getPrefixMatcher(), sorter);
                if (ObrolinUtils.isMethodCompletionsPercentageActive()) {
                    LookupElement target = CompletionUtils.withCompletionPercentageText(wrappedResult.getLookupElement(), score.floatValue() * 100);
                    wrappedResult = wrappedResult.withLookupElement(target);
                }

                obrolinMethodResults.add(wrappedResult);
            });
        }
    }

    /**
     * Removes the receiver variable from the by-type index. Only its first entry with the same
     * identifier is dropped, and a type whose list becomes empty is removed from the map entirely.
     */
    private void removeMethodTargetFromContextVariables(@NotNull CompletionParameters parameters, Map<Type, List<XRefItem>> allVariablesByType) {
        if (allVariablesByType.isEmpty()) {
            return;
        }

        Optional<PsiVariable> maybePsiMethodTarget = getTargetElement(parameters.getPosition());
        if (!maybePsiMethodTarget.isPresent()) {
            return;
        }

        PsiType targetType = maybePsiMethodTarget.get().getType();
        Type typeInContext = Type.makeFrom(targetType);
        String targetId = maybePsiMethodTarget.get().getName();
        if (targetId == null) {
            return;
        }

        // A receiver whose type is missing from the index is logged and otherwise ignored.
        List<XRefItem> targetTypesInContext = allVariablesByType.get(typeInContext);
        if (targetTypesInContext == null) {
            ObrolinUtils.LOG.warn("Null targetTypesInContext for target type: " + targetType + ", target identifier = " + targetId);
            return;
        }

        for (Iterator<XRefItem> iterator = targetTypesInContext.iterator(); iterator.hasNext(); ) {
            XRefItem contextType = iterator.next();
            if (targetId.equals(contextType.identifier)) {
                iterator.remove();
                break;
            }
        }

        if (targetTypesInContext.isEmpty()) {
            allVariablesByType.remove(typeInContext);
        }
    }

    /**
     * Reads the qualifier of the member access. The position's parent is the reference being
     * typed, and its first child is what stands before the dot, such as "list" in "list.ad". Only
     * a qualifier that resolves to a variable yields a value.
     */
    private Optional<PsiVariable> getTargetElement(@NotNull PsiElement position) {
        PsiElement typedParent = position.getParent();
        if (typedParent == null) {
            return Optional.empty();
        }

        PsiElement firstChild = typedParent.getFirstChild();

        if (firstChild == null) {
            return Optional.empty();
        }

        PsiReference reference = firstChild.getReference();

        if (reference == null) {
            return Optional.empty();
        }

        PsiElement resolvedElement = PsiUtils.safeResolve(reference);
        if (resolvedElement instanceof PsiVariable) {
            return Optional.of((PsiVariable) resolvedElement);
        }

        return Optional.empty();
    }

    /**
     * Assigns priorities from the bottom of the ranked list upward. Of five methods, the last gets
     * 1000, then 1010, 1020 and 1030, and the first gets 1040, so the most relevant method sorts
     * first. If two entries share a signature, the earlier one is written last and wins.
     */
    private Map<MethodSignature, CompletionBeanData> getRelevantMetohdsMap(List<MethodCompletionBean> topRelevantCompletions) {
        Map<MethodSignature, CompletionBeanData> relevantCompletions = new HashMap<>(topRelevantCompletions.size());
        // The private icon is looked up lazily, at most once per call.
        Icon privateIcon = null;
        double lowestPriority = 1000.0d;
        for (int i = topRelevantCompletions.size() - 1; i >= 0; i--) {
            MethodCompletionBean completion = topRelevantCompletions.get(i);
            Icon icon = ObrolinIcons.OBROLIN_BLUE;
            if (completion.isPrivate()) {
                if (privateIcon == null) {
                    privateIcon = ObrolinIcons.getPrivateIcon();
                }
                icon = privateIcon;
            }

            // Analytics data comes from the bean itself or, for a delegator, from its delegate.
            // Otherwise it stays null, and no analytics key is attached to the item.
            CompletionSelectionAnalyticsDataProvider analyticsDataProvider = null;
            if (completion instanceof CompletionSelectionAnalyticsDataProvider) {
                analyticsDataProvider = (CompletionSelectionAnalyticsDataProvider) completion;
            } else if (completion instanceof CompletionUtils.MethodCompletionBeanDelegator) {
                MethodCompletionBean delegate = ((CompletionUtils.MethodCompletionBeanDelegator) completion).getDelegate();
                if (delegate instanceof CompletionSelectionAnalyticsDataProvider) {
                    analyticsDataProvider = (CompletionSelectionAnalyticsDataProvider) delegate;
                }
            }

            CompletionBeanData beanData = new CompletionBeanData(lowestPriority, icon,
                    ((CompletionUtils.MethodCompletionBeanDelegator) completion).getWeightedScorePercentage(),
                    analyticsDataProvider);
            relevantCompletions.put(completion.getMethodSignature(), beanData);
            lowestPriority += 10.0d;
        }
        return relevantCompletions;
    }

    /**
     * A timeout is reported as an event with its cache-hit flag and becomes an empty Optional;
     * other exceptions propagate to the caller.
     */
    private Optional<Completions<MethodCompletionBean>> getMethodCompletions(QueryEventBuilder queryBuilder, @NotNull Project project, String triggeredElement) {
        Completions<MethodCompletionBean> completions;
        try {
            completions = methodCompletionsFetcher.getCompletions(queryBuilder, project, MAX_WAITING_TIME);
        } catch (QueryTimeoutException e) {
            CompletionEvents.gotTimeout(project, ProviderKind.METHOD,
                    "Menu", queryBuilder == null ? null : queryBuilder.getPayload(), triggeredElement, MAX_WAITING_TIME,
                    e.isCacheHit(), Language.JAVA);
            completions = null;
        }
        return Optional.ofNullable(completions);
    }

    /**
     * Groups assignment completions by the signature of their first used method, keeping only
     * those whose method targets the queried class. The walk runs from the end, so the last
     * completion gets order 0 and earlier ones get higher numbers. With three kept completions,
     * the first therefore has order 2.
     */
    private Map<MethodSignature, List<Pair<LocalCompletion, Double>>> getAssignmentCompletionsMap(Optional<Completions<LocalCompletion>> maybeCompletions, String canonicalText) {
        if (!maybeCompletions.isPresent()) {
            return Collections.emptyMap();
        }

        Completions<LocalCompletion> completions = maybeCompletions.get();

        if (!completions.hasCompletions()) {
            return Collections.emptyMap();
        }

        Map<MethodSignature, List<Pair<LocalCompletion, Double>>> result = new HashMap<>();
        double order = 0;

        for (int i = completions.getCompletions().size() - 1; i >= 0; i--) {
            LocalCompletion completion = completions.getCompletions().get(i);
            // Skips a completion that uses exactly one method and has as many open variables as
            // that method has parameters. A call to foo(a, b) with two open variables is one
            // example.
            if (completion.getUsedMethodsSignatures().size() == 1 &&
                    completion.getUsedMethodsSignatures().iterator().next().getParameters().length == completion.getOpenVariables().size()) {
                continue;
            }

            Optional<MethodSignature> signature = completion.getFirstUsedMethod();
            if (signature.isPresent() && signature.get().getTargetType().getFullyQualifiedName().equals(canonicalText)) {
                List<Pair<LocalCompletion, Double>> completionsList = result.get(signature.get());
                if (completionsList == null) {
                    completionsList = new ArrayList<>();
                    result.put(signature.get(), completionsList);
                }

                completionsList.add(new Pair<>(completion, order++));
            }
        }
        return result;
    }

    /**
     * Builds the assignment query for the enclosing variable, using the context returned by
     * duplicate on the main one. It then narrows the query to the expected type's canonical text
     * and flags primitive focal types such as int.
     */
    private Optional<QueryEventBuilder> getAssignmentQeb(@NotNull CompletionParameters parameters, PsiType type, InvocationContext invocationContext, PsiElement elementToUse) {
        if (elementToUse == null) {
            return Optional.empty();
        }

        QueryEventBuilder qeb =
                LocalCompletionGetter.makeQuery(parameters.getEditor(), elementToUse, parameters.isAutoPopup(),
                        InvocationContextHelper.getInstance(parameters.getPosition().getProject()).duplicate(invocationContext));

        if (qeb == null) {
            return Optional.empty();
        }

        qeb.withFullyQualifiedClass(type.getCanonicalText());

        if (TypeConversionUtil.isPrimitiveAndNotNull(type)) {
            qeb.withPrimitiveFocal();
        }

        return Optional.of(qeb);
    }

    /**
     * The caller passes qeb only when it is present. On timeout, the event uses the focal
     * element's toString as the triggered element, and the result is empty.
     */
    private Optional<Completions<LocalCompletion>> getAssignmentCompletions(Optional<QueryEventBuilder> qeb, PsiElement elementToUse, @NotNull Project project) {
        try {
            return Optional.of(LocalCompletionGetter.getCompletions(qeb.get(), MAX_WAITING_TIME));
        } catch (QueryTimeoutException e) {
            CompletionEvents.gotTimeout(project, ProviderKind.METHOD,
                    "Menu", qeb.get().getPayload(), elementToUse.toString(), MAX_WAITING_TIME,
                    e.isCacheHit(), Language.JAVA);
            return Optional.empty();
        }
    }

    /**
     * Returns the nearest strict ancestor that is a variable, such as the local "s" in "String s =
     * foo.|". It is null when the position is not inside a variable.
     */
    private PsiVariable getAssignmentFocalElement(@NotNull CompletionParameters parameters) {
        return PsiTreeUtil.getParentOfType(parameters.getPosition(), PsiVariable.class);
    }

    /**
     * Handles each item produced by the other contributors. Method items are decorated and, when
     * they are among the top relevant methods, moved to the Obrolin list. Everything else goes to
     * notObrolinLookupElements.
     */
    private void processLookupElement(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result, QueryEventBuilder queryBuilder,
                                      Map<MethodSignature, CompletionBeanData> relevantCompletions, CompletionResult completion,
                                      List<CompletionResult> obrolinMethodLookupElements,
                                      List<CompletionResult> obrolinAssignmentLookupElements,
                                      List<CompletionResult> notObrolinLookupElements,
                                      Map<MethodSignature, List<Pair<LocalCompletion, Double>>> assignmentCompletions) {
        try {
            // An item without a lookup element is dropped; it reaches neither the lists nor the
            // result.
            if (completion.getLookupElement() == null) {
                return;
            }

            PsiElement psiElement = completion.getLookupElement().getPsiElement();
            if (psiElement instanceof PsiMethod) {
                // Every method item gets the prefetching insert handler, whether or not it is a
                // Obrolin suggestion.
                completion = completion.withLookupElement(LookupElementDecorator.withInsertHandler(completion.getLookupElement(), methodSuggestionInsertHandler));
                PsiMethod psiMethod = (PsiMethod) psiElement;
                // The signature uses the queried class as its target type rather than the method's
                // declaring class. An inherited method can therefore match keys that carry the
                // receiver's class name.
                MethodSignature methodSignature = psiMethodToMethodSignature(psiMethod, queryBuilder.getPayload().getQualifiedClassName());
                setLookupSearchQuery(queryBuilder, completion.getLookupElement(), psiMethod, methodSignature);

                // Deprecated methods never receive Obrolin marking, assignment variants or bound
                // variants.
                if (!psiMethod.isDeprecated()) {
                    List<Pair<LocalCompletion, Double>> assignmentCompletion = assignmentCompletions.get(methodSignature);
                    if (assignmentCompletion != null) {
                        // Assignment variants are produced for every non-deprecated method that
                        // has assignment suggestions, even one outside the top relevant methods.
                        addAssignmentLookupElement(parameters.getEditor(), parameters.getOriginalFile(), result.getPrefixMatcher(),
                                obrolinAssignmentLookupElements, completion.getSorter(), assignmentCompletion, methodSignature.getMethodName(), psiMethod, queryBuilder);
                    }

                    // Adds an outer decorator, so insertion first runs the inner handlers and then
                    // starts parameter-completion prefetching.
                    completion = addMethodParameterCompletionsPrefetching(queryBuilder, completion, psiMethod, parameters.getEditor(), parameters.getOriginalFile().getProject());

                    CompletionBeanData completionBeanData = relevantCompletions.get(methodSignature);

                    if (completionBeanData != null) {
                        processObrolinLookupElement(completion.getLookupElement(), completionBeanData);
                        // Percentage text needs both a ranked percentage and the feature switch;
                        // special items carry a null percentage.
                        if (completionBeanData.getPercentage() != null && ObrolinUtils.isMethodCompletionsPercentageActive()) {
                            completion = completion.withLookupElement(CompletionUtils.withCompletionPercentageText(completion.getLookupElement(),
                                    completionBeanData.getPercentage()));
                        }

                        obrolinMethodLookupElements.add(completion);
                        // The bound item is added right after its source item, and the method
                        // returns before reaching the non-Obrolin list.
                        addBoundCompletion(parameters.getPosition().getProject(), queryBuilder, psiMethod, obrolinMethodLookupElements, completion, completionBeanData);
                        return;
                    }
                }
            }

            notObrolinLookupElements.add(completion);
        } catch (RuntimeException e) {
            StringBuilder msgBuilder = new StringBuilder("Failed to handle method lookup element: ").append(completion);
            if (queryBuilder != null) {
                QueryPayload payload = queryBuilder.getPayload();
                if (payload != null) {
                    InvocationContext context = payload.getContext();
                    msgBuilder.append(". variables = ").append(context.getVariables()).append(", fields = ").append(context.getFields());
                }
            }
            ObrolinUtils.LOG.warn(msgBuilder.toString(), e);

            // On failure, the item is passed directly, outside the shared sorter and the three
            // lists, so a processing error does not hide it.
            result.passResult(completion);
        }
    }

    @NotNull
    private CompletionResult addMethodParameterCompletionsPrefetching(QueryEventBuilder queryBuilder, CompletionResult completion, PsiMethod psiMethod, @NotNull Editor editor, @NotNull Project project) {
        String targetMethodName = psiMethod.getName();
        String targetClass = psiMethod.getContainingClass().getQualifiedName();
        String targetClassSimpleName = psiMethod.getContainingClass().getName();
        // The decorator runs the wrapped insertion first, so prefetching starts only after the
        // item's text and any inner handlers have run.
        CompletionResult withNewInsertHandler = completion.withLookupElement(new LookupElementDecorator<LookupElement>(completion.getLookupElement()) {
            @Override
            public void handleInsert(@NotNull InsertionContext context) {
                super.handleInsert(context);
                expressionLookupElementFactory.methodParameterCompletionsPrefetchingHandleInsert(queryBuilder, targetClass, targetClassSimpleName, targetMethodName, editor, project);
            }
        });
        return withNewInsertHandler;
    }

    /**
     * Stores a "Class.method" search query and a lazy data provider on the item. The provider
     * reads the payload and the method's parameter types only when asked. When getSearchQuery
     * returns nothing, nothing is stored.
     */
    private void setLookupSearchQuery(QueryEventBuilder queryBuilder, LookupElement lookupElement, PsiMethod psiMethod, MethodSignature methodSignature) {
        Optional<String> codeQuery =
                CompletionUtils.getSearchQuery(queryBuilder.getPayload().getQualifiedClassName() + "." + methodSignature.getMethodName(), true);
        if (codeQuery.isPresent()) {
            lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, codeQuery.get());
            lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER, (ICompletionSearchQueryDataProvider) () -> ImmutableList.of(
                    new ICompletionSearchQueryData() {
                        @Nullable
                        @Override
                        public String getClassName() {
                            return queryBuilder.getPayload().getClassName();
                        }

                        @Nullable
                        @Override
                        public String getFullyQualifiedClassName() {
                            return queryBuilder.getPayload().getQualifiedClassName();
                        }

                        @NotNull
                        @Override
                        public String getMethodName() {
                            return psiMethod.getName();
                        }

                        @NotNull
                        @Override
                        public String[] getParameters() {
                            return Arrays.stream(psiMethod.getParameterList().getParameters())
                                    .map(p -> p.getType().getCanonicalText()).toArray(String[]::new);
                        }
                    }));
        }
    }

    /**
     * Builds a signature from erased parameter types. A type that PsiUtils.isGenericType accepts
     * becomes java.lang.Object, "String..." becomes java.lang.String with one dimension, and
     * "List<String>" becomes java.util.List with none. The target type is the given class name
     * with zero dimensions.
     */
    private MethodSignature psiMethodToMethodSignature(PsiMethod psiMethod, String targetTypeStr) {
        PsiType returnType = psiMethod.getReturnType();
        com.obrolin.intellij.common.model.Type[] parameters = Arrays.stream(psiMethod.getParameterList().getParameters())
                .map(p -> {
                    PsiType erasure = TypeConversionUtil.erasure(p.getType());
                    if (PsiUtils.isGenericType(erasure)) {
                        return new com.obrolin.intellij.common.model.Type("java.lang.Object", erasure.getArrayDimensions());
                    } else if (erasure instanceof PsiEllipsisType) {
                        return new com.obrolin.intellij.common.model.Type(((PsiEllipsisType) erasure).getComponentType().getCanonicalText(), erasure.getArrayDimensions());
                    } else {
                        return new com.obrolin.intellij.common.model.Type(erasure.getDeepComponentType().getCanonicalText(), erasure.getArrayDimensions());
                    }
                })
                .toArray(com.obrolin.intellij.common.model.Type[]::new);
        return new MethodSignature(psiMethod.getName(), new com.obrolin.intellij.common.model.Type(targetTypeStr, 0),
                parameters, new com.obrolin.intellij.common.model.Type(returnType.getCanonicalText(), returnType.getArrayDimensions()));
    }

    /**
     * Creates one item per distinct display text among classpath-covered assignment completions.
     * Each prediction is cut at the first occurrence of the method name, and the same offset is
     * applied to its display string, so both must share the text before the call. Method "size" in
     * "list.size()" gives offset 5 and "size()".
     */
    private void addAssignmentLookupElement(Editor editor, @NotNull PsiFile psiFile, PrefixMatcher matcher,
                                            List<CompletionResult> result,
                                            CompletionSorter sorter,
                                            List<Pair<LocalCompletion, Double>> assignmentCompletions,
                                            String methodName,
                                            PsiMethod psiMethod, QueryEventBuilder queryBuilder) {
        try {
            Set<String> duplicationCheck = new HashSet<>();
            for (Pair<LocalCompletion, Double> assignmentCompletionPair : assignmentCompletions) {
                LocalCompletion assignmentCompletion = assignmentCompletionPair.getFirst();
                String[] predictions = assignmentCompletion.getPredictions();
                // The base score is the completion's order plus its prediction count, and each
                // later prediction gets one less. Order 2 with two predictions gives 4 and 3.
                double score = assignmentCompletionPair.getSecond() + predictions.length;
                boolean isCovered = CompletionUtils.isCoveredInClassPath(psiFile.getProject(), psiFile, assignmentCompletion);
                if (isCovered) {
                    for (int i = 0; i < predictions.length; i++) {
                        String completionText = predictions[i];
                        int methodCallIndex = completionText.indexOf(methodName);
                        String displayText = assignmentCompletion.getIjDisplayStrings()[i].substring(methodCallIndex);
                        if (!duplicationCheck.add(displayText)) {
                            continue;
                        }

                        Icon icon = CompletionUtils.buildSpecialCompletionIcon(assignmentCompletion.isPrivate() ?
                                ObrolinIcons.getPrivateIcon() : ObrolinIcons.OBROLIN_BLUE, ObrolinIcons.METHOD_ASSIGNMENT_COMPLETION, psiMethod);
                        com.intellij.codeInsight.lookup.LookupElement lookupElement =
                                expressionLookupElementFactory.createMethodAssignmentLookupElement(editor,
                                        editor.getProject(), psiFile, assignmentCompletion, completionText.substring(methodCallIndex), displayText, score - i, icon,
                                        false, matcher.getPrefix(), queryBuilder, psiMethod, isCovered);
                        lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_ASSIGNMENT_METHOD_COMPLETION, true);
                        CompletionResult cr = CompletionResult.wrap(lookupElement, matcher, sorter);
                        if (cr != null) {
                            result.add(cr);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failure ends processing for this method after logging; items already added stay in
            // the list.
            ObrolinUtils.LOG.warn("Error adding assignment method completion.", e);
        }
    }

    /**
     * Adds a variant that fills every parameter with a context variable, as in "put(key, value)",
     * right after its source item. Each parameter type is first substituted through the source's
     * substitutor, so List<String>.add(E) looks for a String variable. If any parameter has no
     * match, no variant is added.
     */
    private void addBoundCompletion(Project project, QueryEventBuilder queryBuilder, PsiMethod psiMethod,
                                    List<CompletionResult> results,
                                    CompletionResult source, CompletionBeanData beanData) {
        if (psiMethod.getParameterList().getParametersCount() > 0) {
            PsiParameter[] params = psiMethod.getParameterList().getParameters();
            Map<Type, List<XRefItem>> variablesByType = queryBuilder.getPayload().getContext().getAllVariablesByType();
            XRefItem[] xRefParameters = new XRefItem[params.length];
            JavaMethodCallElement javaMethodCallElement = source.getLookupElement().as(JavaMethodCallElement.CLASS_CONDITION_KEY);
            for (int i = 0; i < params.length; i++) {
                PsiParameter param = params[i];
                PsiType psiType = PsiTypesUtil.getParameterType(params, i, true);
                if(javaMethodCallElement != null) {
                    psiType = javaMethodCallElement.getSubstitutor().substitute(psiType);
                }
                Optional<XRefItem> matchForParameter = getBestMethodParameterMatch(project, psiType, param.getName(), variablesByType);
                if (!matchForParameter.isPresent()) {
                    return;
                }
                xRefParameters[i] = matchForParameter.get();
            }

            StringBuilder methodBuilder = new StringBuilder(psiMethod.getName() + "(");
            methodBuilder.append(Arrays.stream(xRefParameters).map(p -> p.identifier).collect(Collectors.joining(", ")))
                    .append(")");

            Icon icon = CompletionUtils.buildSpecialCompletionIcon(beanData.getIcon(), ObrolinIcons.BOUND_COMPLETION, psiMethod);
            LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(psiMethod, methodBuilder.toString()).withIcon(icon);

            JavaMethodCallElement element = source.getLookupElement().as(JavaMethodCallElement.CLASS_CONDITION_KEY);
            if (element != null) {
                lookupElementBuilder = lookupElementBuilder.withTypeText(element.getType().getPresentableText());
            }

            // A priority 5 above the source puts the variant just ahead of it but below the next,
            // more relevant method 10 higher. A source at 1030 gives 1035, which sits under 1040.
            double priority = beanData.getPriority() + 5;
            lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, priority);
            lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_BOUND_METHOD_COMPLETION, true);
            attachAnalyticsDataToLookupElement(lookupElementBuilder, beanData.getAnalyticsDataProvider());

            boolean isPrivateCompletion = ObrolinLookupElementBase.isPrivateCompletion(source.getLookupElement());
            results.add(source.withLookupElement(new ObrolinLookupElement<>(PrioritizedLookupElement.withPriority(lookupElementBuilder, priority),
                    isPrivateCompletion)));
        }
    }

    /**
     * Picks a context variable whose type is assignable to the parameter; a same-named variable
     * wins at once. For primitives, String, Object and CharSequence, only such name matches count.
     * Otherwise a single candidate is returned, and among several, the last one marked before the
     * focal position wins, or the first seen if none is marked. Candidates a, b(marked), c(marked)
     * give c.
     */
    private Optional<XRefItem> getBestMethodParameterMatch(Project project, PsiType parameterPsiType, String parameterName, Map<Type, List<XRefItem>> variablesContext) {
        List<XRefItem> xRefList = new ArrayList<>();
        XRefItem bestOption = null;
        boolean shouldChooseById = PsiUtils.isPrimitiveType(parameterPsiType)
                || parameterPsiType.getCanonicalText().equals("java.lang.String")
                || parameterPsiType.getCanonicalText().equals("java.lang.Object")
                || parameterPsiType.getCanonicalText().equals("java.lang.CharSequence");

        for (Map.Entry<Type, List<XRefItem>> entry : variablesContext.entrySet()) {
            // A null dimension count is treated as zero, and types that cannot be resolved in the
            // project are skipped.
            int dimensions = entry.getKey().dimensions == null ? 0 : entry.getKey().dimensions;
            PsiType type = CommonPsiUtils.Java.getPsiTypeFromQualifiedClassName(project, entry.getKey().fullyQualifiedName, dimensions);
            if (type != null) {
                if (parameterPsiType.isAssignableFrom(type)) {
                    for (XRefItem xRefItem : entry.getValue()) {
                        if (parameterName.equals(xRefItem.identifier)) {
                            return Optional.of(xRefItem);
                        } else if (!shouldChooseById) {
                            xRefList.add(xRefItem);
                            if (bestOption == null || xRefItem.isBeforeFocal()) {
                                bestOption = xRefItem;
                            }
                        }
                    }
                }
            }
        }

        if (xRefList.isEmpty()) {
            return Optional.empty();
        } else if (xRefList.size() == 1) {
            return Optional.of(xRefList.get(0));
        } else {
            return Optional.of(bestOption);
        }
    }

    /**
     * The icon is set only on JavaMethodCallElement items. The priority is stored as copyable user
     * data, which ObrolinPriorityWeigher reads.
     */
    private void processObrolinLookupElement(com.intellij.codeInsight.lookup.LookupElement element, CompletionBeanData data) {
        double priority = data.getPriority();
        LookupItem javaMethodCallLookupItem = element.as(ClassConditionKey.create(JavaMethodCallElement.class));
        if (javaMethodCallLookupItem != null) {
            javaMethodCallLookupItem.setIcon(data.getIcon());
        }
        element.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, priority);
        attachAnalyticsDataToLookupElement(element, data.getAnalyticsDataProvider());
    }

    private void attachAnalyticsDataToLookupElement(com.intellij.codeInsight.lookup.LookupElement element, @Nullable CompletionSelectionAnalyticsDataProvider analyticsDataProvider) {
        if (analyticsDataProvider != null) {
            element.putCopyableUserData(ObrolinLookupElement.OBROLIN_COMPLETION_ANALYTICS, analyticsDataProvider);
        }
    }

    /**
     * Created with the negated and prefix-dependent flags set, so larger priority values sort
     * first and weights are recomputed as the prefix changes.
     */
    static class ObrolinPriorityWeigher extends LookupElementWeigher {

        protected ObrolinPriorityWeigher(String name) {
            super(name, true, true);
        }

        @Nullable
        public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
            // The priority applies only while the item's own typed pattern is empty. Once
            // something is typed for it, this weigher returns null and later classifiers decide
            // the order.
            if (context.itemPattern(element).isEmpty()) {
                return weigh(element);
            } else {
                return null;
            }
        }

        @Nullable
        @Override
        public Comparable weigh(@NotNull LookupElement element) {
            // Items that carry no OBROLIN_LOOKUP_ELEMENT_PRIORITY weigh as null.
            return element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
        }
    }

    /**
     * After a non-void method is inserted, issues a prefetch query for its return type. The
     * finally block always runs the delegate's insertion when a delegate exists, even after the
     * early return for a missing PSI element or after an exception.
     */
    static class MethodSuggestionInsertHandler implements InsertHandler<LookupElementDecorator<LookupElement>> {

        private final MethodCompletion methodCompletionsFetcher;

        public MethodSuggestionInsertHandler(MethodCompletion methodCompletionsFetcher) {
            this.methodCompletionsFetcher = methodCompletionsFetcher;
        }

        @Override
        public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElementDecorator<LookupElement> item) {
            try {
                JavaMethodCallElement as = item.as(ClassConditionKey.create(JavaMethodCallElement.class));
                if (as != null) {
                    PsiType type = as.getType();
                    if (type != null && type != PsiType.VOID) {
                        PsiElement psiElement = item.getPsiElement();
                        if (psiElement == null) {
                            return;
                        }

                        // Generics are erased from the return type's text before it is set as the
                        // prefetch query's class.
                        String qualifiedTargetClass = PsiUtils.eraseGenerics(type.getCanonicalText());
                        // Non-blocking mode builds the query through NonBlockingQueryBuilder,
                        // coalesced by this contributor class, and logs failures. The other mode
                        // runs on a pooled thread and builds the query inside a read action, which
                        // PSI access requires.
                        if (ObrolinUtils.useNonBlockingFeature()) {
                            NonBlockingQueryBuilder.create(() -> methodCompletionsFetcher.getQueryEventBuilder(psiElement, true), psiElement.getProject())
                                    .withEditor(context.getEditor())
                                    .withCoalesceEquality(MethodsCompletionContributor.class).buildAndRun(
                                    qeb -> {
                                        qeb.withFullyQualifiedClass(qualifiedTargetClass);
                                        methodCompletionsFetcher.executePrefetchQuery(qeb, context.getProject());
                                    },
                                    t -> ObrolinUtils.LOG.warn("Error executing prefetch query in method completion insert handler.", t),
                                    true);
                        } else {
                            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                                try {
                                    QueryEventBuilder qeb = IDEUtils.runReadAction(this, (Computable<QueryEventBuilder>) () -> methodCompletionsFetcher.getQueryEventBuilder(psiElement, true));
                                    if (qeb != null) {
                                        qeb.withFullyQualifiedClass(qualifiedTargetClass);

                                        methodCompletionsFetcher.executePrefetchQuery(qeb, context.getProject());
                                    }
                                } catch (RuntimeException e) {
                                    ObrolinUtils.LOG.warn("Error executing prefetch query in method completion insert handler.", e);
                                }
                            });
                        }

                    }
                }
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Error in method completion insert handler.", e);
            } finally {
                if (item.getDelegate() != null) {
                    item.getDelegate().handleInsert(context);
                } else {
                    ObrolinUtils.LOG.warn("Failed delegating method completion insertion handling. Delegate is null.");
                }
            }
        }
    }

    /**
     * Matches case-insensitively from the start of the name. cloneWithPrefix returns the same
     * kind, so the rule still holds as the prefix grows.
     */
    static class StartsWithPrefixMatcher extends PrefixMatcher {

        public StartsWithPrefixMatcher(@NotNull String prefix) {
            super(prefix);
        }

        @Override
        public boolean isStartMatch(@NotNull String name) {
            return StringUtil.startsWithIgnoreCase(name, getPrefix());
        }

        @Override
        public boolean prefixMatches(@NotNull String name) {
            return isStartMatch(name);
        }

        @NotNull
        @Override
        public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
            return new StartsWithPrefixMatcher(prefix);
        }
    }

    /**
     * Holds ranking data for one method. A higher priority sorts first, and Double.MAX_VALUE marks
     * shortcut items. The percentage and the analytics provider may both be null, and toString
     * leaves the provider out.
     */
    static class CompletionBeanData {
        private final Double priority;
        private final Icon icon;
        private final Float percentage;
        private CompletionSelectionAnalyticsDataProvider analyticsDataProvider;

        public CompletionBeanData(Double priority, Icon icon, Float percentage,
                                  CompletionSelectionAnalyticsDataProvider analyticsDataProvider) {
            this.priority = priority;
            this.icon = icon;
            this.percentage = percentage;
            this.analyticsDataProvider = analyticsDataProvider;
        }

        public Double getPriority() {
            return priority;
        }

        public Icon getIcon() {
            return icon;
        }

        public Float getPercentage() {
            return percentage;
        }

        public CompletionSelectionAnalyticsDataProvider getAnalyticsDataProvider() {
            return analyticsDataProvider;
        }

        @Override
        public String toString() {
            return "CompletionBeanData{" +
                    "priority=" + priority +
                    ", icon=" + icon +
                    ", percentage=" + percentage +
                    '}';
        }
    }

}
