/*
 * Adds Java basic-completion suggestions of the form variable.method() at the start of a new
 * statement whose typed text begins with a lowercase letter. It first runs the remaining
 * contributors, passing their results on. Results that are variables, or that carry the platform's
 * sorter, are re-wrapped with a sorter extended by a priority weigher. Variable results are also
 * collected. The top three variables in the platform's order are then queried in parallel for
 * method completions within a few milliseconds. The surviving suggestions are turned into lookup
 * elements, added with the same sorter, and reported to a lookup listener.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinCompletionType;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.StatsCollectorBridge;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.newline.NewLineCompletionContributor;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionLookupArranger;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.JavaMethodCallElement;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.VariableLookupItem;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.psi.EmptySubstitutor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EarlyMethodCompletionsContributor extends PerformanceCompletionContributor {

	/**
	 * Budget in milliseconds for fetching completions: 100 when responses may be awaited in the
	 * popup, otherwise 5.
	 */
	private static final long MAX_REQUEST_WAITING_TIME_MILLIS = ObrolinUtils.isWaitForResponseInPopup() ?
			100 : 5;
	private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
	/**
	 * Unit tests get 2000 ms instead. The chosen value bounds both each per-variable fetch and the
	 * overall wait for all of them.
	 */
	private static final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ?
			MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME_MILLIS;
	/**
	 * Only the first three start-matching variable suggestions, in the platform's order, are
	 * queried.
	 */
	private static final int TOP_IJ_VARIABLES_COMPLETIONS_TO_USE = 3;
	/**
	 * Caps suggestions per variable and again for the merged list, so at most five are added in
	 * total.
	 */
	private static final int MAX_SUGGESTIONS = 5;

	private static final String[] PATTERN_CHARS_ARRAY = new String[]{";", "{", "}"};
	private static final String[] PATTERN_KEYWORDS_ARRAY = new String[]{"final", "static", "public", "private", "protected"};
	private static final String[] PATTERN_STRINGS_ARRAY = ArrayUtils.addAll(PATTERN_CHARS_ARRAY, PATTERN_KEYWORDS_ARRAY);

	/**
	 * Accepts a position only when its text is non-empty, starts lowercase and matches the
	 * new-line pattern. For example "li" passes but "List" fails; the isEmpty check runs first so
	 * charAt(0) never throws.
	 */
	private static final ElementPattern<PsiElement> VALID_POSITION = new PsiJavaElementPattern.Capture<>(PsiElement.class).with(new PatternCondition<PsiElement>("inside") {
		@Override
		public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
			final String elementText = CompletionUtils.getElementText(element);
			return !elementText.isEmpty() && Character.isLowerCase(elementText.charAt(0)) && NewLineCompletionContributor.NEW_LINE_PATTERN.accepts(element, context);
		}
	});
	/**
	 * Used with LookupElement.as to tell whether a result is, or wraps, a VariableLookupItem.
	 */
	private static final ClassConditionKey<VariableLookupItem> VARIABLE_LOOKUUP_ITEM_CONDITION_KEY = ClassConditionKey.create(VariableLookupItem.class);
	/**
	 * Used when machine-learning sorting may be on, to keep only elements that can be ordered by
	 * their natural order.
	 */
	private static final ClassConditionKey<Comparable> COMPARABLE_CLASS_CONDITION_KEY = ClassConditionKey.create(Comparable.class);

	private final MethodCompletion methodCompletionsFetcher;

	public EarlyMethodCompletionsContributor() {
		methodCompletionsFetcher = new MethodCompletion(Language.JAVA);
	}

	/**
	 * The cheap setting checks run before the position pattern because of short-circuiting. Any
	 * Throwable is logged and turns the contributor off for this call rather than breaking
	 * completion.
	 */
	@Override
	public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
		try {
			return parameters.getCompletionType() == CompletionType.BASIC
					&& ObrolinUtils.isEarlyMethodCompletionsActive()
					&& AssistantBridge.instance().isAlive()
					&& VALID_POSITION.accepts(parameters.getPosition());
		} catch (Throwable e) {
			ObrolinUtils.handleException(e, "Error checking if early method completions is valid");
			return false;
		}
	}

	/**
	 * The order is fixed: other contributors must run first, because their variable results and
	 * the active lookup are what the queries are built from. Any failure, including a fetch
	 * timeout, is logged and simply leaves out the early suggestions.
	 */
	@Override
	public void innerFillCompletionVariants(@NotNull CompletionParameters parameters,
	                                        @NotNull CompletionResultSet result) {
		try {
			List<CompletionResult> psiVariablesCompletionResults = new ArrayList<>();

			// One-element arrays let the lambda below assign values that are read after
			// runRemainingContributors returns.
			CompletionSorterImpl[] completionSorterImplContainer = new CompletionSorterImpl[1]; //We use array since we want a result reference
			CompletionSorter[] finalCompletionSorterContainer = new CompletionSorter[1]; //We use array since we want a result reference

			runRemainingContributors(result, parameters, completionResult -> {
				// Only the first CompletionSorterImpl seen is captured; later results are compared
				// against that one instance.
				if (completionSorterImplContainer[0] == null && completionResult.getSorter() instanceof CompletionSorterImpl) {
					//Retrieve the InteliJ completion weigher
					completionSorterImplContainer[0] = (CompletionSorterImpl) completionResult.getSorter();
					// The priority weigher is inserted just before the "liftShorter" classifier,
					// so scored suggestions are ranked by score ahead of that step.
					finalCompletionSorterContainer[0] = completionSorterImplContainer[0].withClassifier("liftShorter", true, CompletionSorterImpl.weighingFactory(new ObrolinPriorityWeigher("EmcSuggestionsWeigher")));
				}

				// Variable results are kept aside for choosing which variables to query, besides
				// being passed on below.
				boolean isVariableSuggestion = completionResult.getLookupElement().as(VARIABLE_LOOKUUP_ITEM_CONDITION_KEY) != null;
				if (isVariableSuggestion) {
					psiVariablesCompletionResults.add(completionResult);
				}

				if (finalCompletionSorterContainer != null && (isVariableSuggestion || completionResult.getSorter().equals(completionSorterImplContainer[0]))) {
					//If weigher is available, update the existing weigher with the one we use
					CompletionResult newWeightedResult;
					// CompletionResult.wrap returns null when the prefix matcher rejects the
					// element, and such a result is not passed.
					if ((newWeightedResult = CompletionResult.wrap(completionResult.getLookupElement(), result.getPrefixMatcher(), finalCompletionSorterContainer[0])) != null) {
						result.passResult(newWeightedResult);
					}
				} else {
					result.passResult(completionResult);
				}
			});

			// An empty list happens when no lookup is active or no variable result matches the
			// prefix start. Nothing more is added then.
			List<PsiVariable> ijTopVariableSuggestions = getIJTopVariableSuggestions(parameters.getEditor(), psiVariablesCompletionResults);
			if (ijTopVariableSuggestions.isEmpty()) {
				return;
			}

			List<VariableCompletions> variablesMethodCompletions = getTopCompletionsForVariables(ijTopVariableSuggestions, parameters);
			if (variablesMethodCompletions.isEmpty()) {
				return;
			}

			List<LookupElement> lookupElements = createLookupElements(variablesMethodCompletions);
			addCompletions(parameters, result, finalCompletionSorterContainer[0], lookupElements);

			// Beans are read back from the final lookup elements so the listener sees exactly what
			// was offered. No return type was used, so the expected types are empty.
			registerLookupListener(parameters, false, lookupElements.stream()
					.map(lke -> (MethodCompletionBean) ObrolinLookupElementBase.getObrolinCompletionBean(lke))
					.collect(Collectors.toList()), CompletionUtils.getTriggeredElementString(parameters.getPosition()), Collections.emptySet());
		} catch (Throwable e) {
			ObrolinUtils.handleException(e, "Error getting early method completions");
		}
	}

	private void addCompletions(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result,
	                            CompletionSorter completionSorter, List<LookupElement> lookupElements) {
		// Makes the platform rerun completion on every prefix change instead of filtering cached
		// items, so the variable queries are redone for the new prefix.
		CompletionResultSet withSorterResultSet = JavaCompletionSorting.addJavaSorting(parameters, result);
		result.restartCompletionOnAnyPrefixChange();
		if (completionSorter != null) {
			//Make sure we add suggestions with the same sorter as InteliJ's completions
			lookupElements.forEach(emc -> {
				// Wrapping with the extended sorter puts these elements under the same weighers as
				// the re-wrapped platform results, so the priority weigher orders them together.
				CompletionResult emcCompletionResult = CompletionResult.wrap(emc, result.getPrefixMatcher(), completionSorter);
				withSorterResultSet.passResult(emcCompletionResult);
			});
		} else {
			// We didn't find InteliJ's sorter, so just add them to the Java-sorted result set
			withSorterResultSet.addAllElements(lookupElements);
		}
	}


	/**
	 * Each variable contributes at most five elements in its own order. All are then merged,
	 * sorted by priority from high to low, and cut to five. For example, three variables with five
	 * each give fifteen candidates, of which the five best scores remain.
	 */
	@NotNull
	private List<LookupElement> createLookupElements(List<VariableCompletions> variablesMethodCompletions) {
		final List<LookupElement> lookupElements = variablesMethodCompletions.stream().
				map(variableCompletions -> variableCompletions.getCompletions().stream()
						.map(completionBean -> {
							return createLookupElement(variableCompletions.getPsiVariable(), variableCompletions.getQeb(), completionBean);
						})
						.filter(Objects::nonNull)
						.limit(MAX_SUGGESTIONS)
						.collect(Collectors.toList())
				).flatMap(Collection::stream)
				.sorted(Comparator.comparingDouble(((LookupElement lookupElement1) -> (double) lookupElement1.getCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY))).reversed())
				.limit(MAX_SUGGESTIONS)
				.collect(Collectors.toList());

		return withNormalizedPercentages(lookupElements);
	}

	/**
	 * Returns null when the variable's type resolves to no class, such as a primitive, or when the
	 * bean's signature matches no method of that class. Callers drop such nulls.
	 */
	@Nullable
	private LookupElement createLookupElement(PsiVariable psiVariable, QueryEventBuilder qeb, MethodCompletionBean completionBean) {
		PsiClass psiClass;
		if ((psiClass = PsiTypesUtil.getPsiClass(psiVariable.getType())) == null) {
			ObrolinUtils.LOG.warn("Target class not found for variable: " + psiVariable);
			return null;
		}

		final Optional<PsiMethod> psiMethodOpt;
		if (!(psiMethodOpt = PsiUtils.methodSignatureToPsiMethod(psiVariable.getProject(), psiClass, completionBean.getMethodSignature())).isPresent()) {
			return null;
		}
		VariableMethodCallElement element = new VariableMethodCallElement(psiMethodOpt.get(), psiVariable.getName());
		PsiType psiType;
		// For a parameterized declared type such as List<String>, the class's type parameters are
		// mapped in order to the given arguments. The element then shows and inserts substituted
		// types.
		if ((psiType = psiVariable.getType()) instanceof PsiClassReferenceType) {
			PsiType[] typeParameters;
			if ((typeParameters = ((PsiClassReferenceType) psiType).getReference().getTypeParameters()).length > 0) {
				element.setQualifierSubstitutor(EmptySubstitutor.getInstance().putAll(psiClass, typeParameters));
			}
		}

		element.setIcon(completionBean.isPrivate() ? ObrolinIcons.getPrivateIcon() : ObrolinIcons.OBROLIN_BLUE);
		// The cast requires the bean to be a CompletionUtils.MethodCompletionBeanDelegator. Its
		// weighted score becomes the priority read by createLookupElements and
		// ObrolinPriorityWeigher.
		element.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY, (double) ((CompletionUtils.MethodCompletionBeanDelegator) completionBean).getWeightedScorePercentage());
		element.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_TYPE, ObrolinCompletionType.EARLY_METHOD);
		// The bean and query payload travel with the element so later events can tie a chosen item
		// back to its query.
		ObrolinLookupElementBase.setObrolinCompletionBean(element, completionBean);
		ObrolinLookupElementBase.setObrolinQueryPayload(element, qeb.getPayload());
		return element;
	}

	/**
	 * When percentages are shown, each priority is divided by the number of distinct variables
	 * plus two. Two variables give a divisor of 4, so a priority of 80 shows as 20.
	 */
	private List<LookupElement> withNormalizedPercentages(List<LookupElement> lookupElements) {
		if (!ObrolinUtils.isMethodCompletionsPercentageActive()) {
			return lookupElements;
		}

		int PERFECT_HIT_COUNT = lookupElements.stream().map(le -> {
			final String lookupString = le.getLookupString();
			// The variable name is the text before the first dot, which VariableMethodCallElement
			// puts into every lookup string.
			final String variableName = lookupString.substring(0, lookupString.indexOf("."));
			return variableName;
		})
				.collect(Collectors.toSet())
				.size() + 2; // 2 for normalization
		return lookupElements.stream()
				.map(le -> CompletionUtils.withCompletionPercentageText(le, le.getCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY).floatValue() / PERFECT_HIT_COUNT))
				.collect(Collectors.toList());
	}

	@NotNull
	private List<PsiVariable> getIJTopVariableSuggestions(Editor editor, List<CompletionResult> psiVariablesCompletionResults) {
		final LookupEx activeLookup;
		// Without an active LookupImpl there is no arranger to order by, so no variables are
		// queried.
		if (!(((activeLookup = LookupManager.getActiveLookup(editor)) instanceof LookupImpl))) {
			return Collections.emptyList();
		}

		Stream<CompletionResult> psiVariablesCompletionResultsStream = psiVariablesCompletionResults.stream()
				.filter(CompletionResult::isStartMatch);
		// If ML sorting is reported as NO, the popup's own arranger decides the order. For YES or
		// UNSURE, elements are sorted by their natural order, and those not Comparable are
		// dropped.
		List<LookupElement> lookupElements = StatsCollectorBridge.isMLSortEnabled(JavaLanguage.INSTANCE) == ThreeState.NO ?
				sortCompletionResultsLikeInteliJ(activeLookup, psiVariablesCompletionResultsStream) :
				new ArrayList<>((psiVariablesCompletionResultsStream)
						.map(completionResult -> (LookupElement) completionResult.getLookupElement().as(COMPARABLE_CLASS_CONDITION_KEY))
						.filter(Objects::nonNull)
						.sorted()
						.collect(Collectors.toList()));

		// Every element here comes from a variable result, so its PSI element is taken to be a
		// PsiVariable.
		List<PsiVariable> IJTopVariableSuggestions = lookupElements.stream()
				.map(element -> ((PsiVariable) element.getPsiElement()))
				.limit(TOP_IJ_VARIABLES_COMPLETIONS_TO_USE)
				.collect(Collectors.toList());
		return IJTopVariableSuggestions;
	}

	/**
	 * Uses an empty copy so the live lookup's arranger is not changed. The selected index returned
	 * by arrangeItems is ignored.
	 */
	private List<LookupElement> sortCompletionResultsLikeInteliJ(LookupEx activeLookup, Stream<CompletionResult> psiVariablesCompletionResultsStream) {
		CompletionLookupArranger arranger = (CompletionLookupArranger) ((LookupImpl) activeLookup).getArranger().createEmptyCopy();
		psiVariablesCompletionResultsStream.forEach(arranger::addElement);
		Pair<List<LookupElement>, Integer> listIntegerPair = arranger.arrangeItems();
		return listIntegerPair.getFirst();
	}

	/**
	 * Each variable is fetched on its own CompletableFuture in the common fork-join pool. A
	 * failure becomes an empty Optional so one bad fetch cannot fail allOf. If the whole set is
	 * not done within MAX_WAITING_TIME, get throws TimeoutException and all results are lost.
	 */
	private List<VariableCompletions> getTopCompletionsForVariables(List<PsiVariable> ijTopVariableSuggestions, CompletionParameters parameters) throws InterruptedException, ExecutionException, TimeoutException {
		CompletableFuture<Optional<VariableCompletions>>[] futures = ijTopVariableSuggestions.stream()
				.map(scopeVariable -> CompletableFuture.supplyAsync(() -> getCompletionsForVariable(parameters, scopeVariable))
						.exceptionally(e -> {
							ObrolinUtils.LOG.warn("Error getting early method completions.", e);
							return Optional.empty();
						}))
				.toArray(CompletableFuture[]::new);

		List<VariableCompletions> variablesMethodCompletions =  CompletableFuture.allOf(futures)
				.thenApply(v -> {
					List<VariableCompletions> result = new ArrayList<>();
					// All futures are complete here, so join does not block. Walking the array
					// keeps the variables in their ranked order.
					for (CompletableFuture<Optional<VariableCompletions>> future : futures) {
						Optional<VariableCompletions> join;
						if ((join = future.join()).isPresent()) {
							result.add(join.get());
						}
					}
					return result;
				})
				.get(MAX_WAITING_TIME, TimeUnit.MILLISECONDS);

		return variablesMethodCompletions.stream()
					.map(variableCompletion -> {
						// Per variable, keeps up to five relevant beans that are instance methods
						// and valid as early method completions. The variable and query builder
						// are carried over unchanged.
						List<MethodCompletionBean> relevantCompletions =
								CompletionUtils.getTopRelevantCompletions(parameters.getEditor(), parameters.getPosition(), Collections.emptySet(), null, variableCompletion.getCompletions(),
									5, methodCompletionBean -> !methodCompletionBean.getMethodSignature().isStaticMethod() && methodCompletionBean.isValidAsEmc());
						return new VariableCompletions(variableCompletion.psiVariable, variableCompletion.getQeb(), relevantCompletions);
					})
					.collect(Collectors.toList());
	}

	/**
	 * Yields empty when the query cannot be built, when the fetch times out, or when it returns no
	 * completions. The builder is kept with the results because its payload is attached to each
	 * element.
	 */
	private Optional<VariableCompletions> getCompletionsForVariable(CompletionParameters parameters, PsiVariable psiVariable) {
		Optional<VariableCompletions> variableCompletions;
		Project project = parameters.getOriginalFile().getProject();

		QueryEventBuilder queryEventBuilder;
		if ((queryEventBuilder = CompletionUtils.buildQuerySafely(project, () ->
				methodCompletionsFetcher.getQueryEventBuilder(psiVariable, parameters.isAutoPopup(), InvocationContext.EMPTY_CONTEXT))) == null) {
			return Optional.empty();
		}

		try {
			Completions completions;
			if ((completions = methodCompletionsFetcher.getCompletions(queryEventBuilder, project, MAX_WAITING_TIME)).hasCompletions()) {
				variableCompletions =  Optional.of(new VariableCompletions(psiVariable, queryEventBuilder, completions.getCompletions()));
			} else {
				variableCompletions = Optional.empty();
			}
		} catch (QueryTimeoutException qte) {
			variableCompletions = Optional.empty();
		}

		return variableCompletions;
	}


	/**
	 * Reports the offered beans under the NEW_LINE provider kind without a custom menu. Expected
	 * types are recorded only when isReturnType is true, so the call here with false never reads
	 * them.
	 */
	private void registerLookupListener(@NotNull CompletionParameters parameters,
	                                    boolean isReturnType, List<MethodCompletionBean> beans,
	                                    String namePrefix, Set<PsiType> expectedTypes) {
		CompletionEvents.AnonymousEventData data = new CompletionEvents.AnonymousEventData(ProviderKind.NEW_LINE,
				parameters.getOriginalFile().getProject(), null, JavaLanguage.INSTANCE, beans)
				.withTriggeredElement(namePrefix).withCustomMenu(false).withReturnTypeUsed(isReturnType);
		if (isReturnType) {
			data.withExpectedTypes(expectedTypes.stream().map(PsiType::getCanonicalText).collect(Collectors.toList()));
		}
		CompletionsListenerHelper.INSTANCE.registerLookupListener(
				new CompletionsLookupListener(data), parameters.getEditor());
	}

	/**
	 * The weigher is negated and independent of the prefix, so larger values rank first. Variable
	 * items get 101; scored items use their priority, and items without one weigh null.
	 */
	static class ObrolinPriorityWeigher extends LookupElementWeigher {
		protected ObrolinPriorityWeigher(String name) {
			super(name, true, false);
		}

		@Override
		@Nullable
		public Comparable weigh(@NotNull LookupElement element) {
			// Variable suggestions rank above any scored suggestion
			if (element.as(VARIABLE_LOOKUUP_ITEM_CONDITION_KEY) != null) {
				return 101D;
			}
			return element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
		}
	}

	/**
	 * Shows and matches a method call together with its variable. The lookup string "name.method"
	 * lets the typed variable prefix match it.
	 */
	static class VariableMethodCallElement extends JavaMethodCallElement {
		private final String variableName;

		public VariableMethodCallElement(@NotNull PsiMethod method, String variableName) {
			super(method);
			this.variableName = variableName;
			setLookupString(variableName + "." + method.getName());
		}

		@Override
		public void renderElement(LookupElementPresentation presentation) {
			super.renderElement(presentation);
			presentation.setItemText(this.variableName + "." + presentation.getItemText());
		}

		@Override
		public void handleInsert(@NotNull InsertionContext context) {
			// Moves the start offset past "name.", for example by five characters for "list", so
			// the inherited insert handler sees the method name as starting after the dot and the
			// variable text stays in place.
			context.getOffsetMap().addOffset(CompletionInitializationContext.START_OFFSET, context.getStartOffset() + variableName.length() + 1);
			super.handleInsert(context);
		}
	}

	/**
	 * Groups a queried variable with the query builder used for it and the beans it returned.
	 * Filtering replaces the bean list by building a new instance.
	 */
	static class VariableCompletions {
		private final PsiVariable psiVariable;
		private final QueryEventBuilder qeb;
		private final List<MethodCompletionBean> completions;

		public VariableCompletions(PsiVariable psiVariable, QueryEventBuilder qeb, List<MethodCompletionBean> completions) {
			this.psiVariable = psiVariable;
			this.qeb = qeb;
			this.completions = completions;
		}

		public PsiVariable getPsiVariable() {
			return psiVariable;
		}

		public QueryEventBuilder getQeb() {
			return qeb;
		}

		public List<MethodCompletionBean> getCompletions() {
			return completions;
		}

		@Override
		public String toString() {
			return "VariableCompletions{" +
					"psiVariable=" + psiVariable +
					", completions=" + completions +
					", qeb=" + qeb +
					'}';
		}
	}
}
