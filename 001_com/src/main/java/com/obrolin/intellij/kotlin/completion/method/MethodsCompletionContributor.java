/*
 * Adds model-ranked method suggestions to Kotlin completion after a dot, merging them with the
 * items that other completion contributors produce. isValid admits a request, then
 * innerFillCompletionVariants builds a query for the receiver's class and waits briefly for ranked
 * method completions. It then runs the remaining contributors through a consumer that collects
 * their results. Method items that match a ranked signature get an icon, a priority and an insert
 * handler, and sometimes an extra "bound" variant with arguments filled from variables in scope.
 * Obrolin items are passed first and the rest after. A lookup listener records usage events, and
 * the insert handler prefetches completions for the returned type.
 */
package com.obrolin.intellij.kotlin.completion.method;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ExceptionInOtherContributor;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.ICompletionSearchQueryData;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.ExpressionLookupElementFactory;
import com.obrolin.intellij.lean.assistant.completion.local.LocalCompletionGetter;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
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
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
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
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.idea.KotlinLanguage;
import org.jetbrains.kotlin.idea.codeInsight.KotlinExpressionTypeProvider;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtReferenceExpression;

/**
 * Extends PerformanceCompletionContributor and overrides its isValid and
 * innerFillCompletionVariants hooks. Calls super.innerFillCompletionVariants wherever this
 * contributor adds nothing of its own or fails. One instance keeps one lookup listener in
 * currentListener across calls.
 */
public class MethodsCompletionContributor extends PerformanceCompletionContributor {

  /**
   * Time to wait for the ranked completions outside tests: 100 ms when waiting for a response in
   * the popup is enabled, otherwise 1 ms.
   */
  private static final long MAX_REQUEST_WAITING_TIME_MILLIS = ObrolinUtils.isWaitForResponseInPopup() ? 100 :
      1;
  private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
  /**
   * Resolved once at class load: 2000 ms in unit-test mode, otherwise
   * MAX_REQUEST_WAITING_TIME_MILLIS. Used for both the method query and the local assignment
   * query.
   */
  private static final long MAX_WAITING_TIME =
      ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS :
          MAX_REQUEST_WAITING_TIME_MILLIS;

  private static final int MAX_ASSIGNMENT_METHOD_COMPLETIONS = 3;
  /**
   * Read once from persistent state at class load, so changing the setting takes effect only after
   * the class is loaded again.
   */
  private static final boolean METHOD_COMPLETIONS_PERCENTAGE_ACTIVE =
      ObrolinPersistentState.getInstance().getState().isMethodCompletionsPercentageActive();
  /**
   * Set once in the static block; when true, isValid rejects every request.
   */
  private static final boolean disabled;

  static {
    disabled = ObrolinUtils.hasMultiplePlugins();
  }

  /**
   * Matches a completion position whose preceding leaf is ".", such as the identifier after
   * "list.".
   */
  private static final PsiJavaElementPattern.Capture<PsiElement> validPositionExpression =
      PsiJavaPatterns.psiElement().afterLeaf(".");
  private final ExpressionLookupElementFactory expressionLookupElementFactory =
      new ExpressionLookupElementFactory();
  /**
   * Static, so the four threads are shared by every instance of this contributor.
   */
  private final static Executor completionsGetterExecutor = Executors.newFixedThreadPool(4);
  private final KotlinExpressionTypeProvider kotlinExpressionTypeProvider =
      new KotlinExpressionTypeProvider();
  private final MethodCompletion methodCompletionsFetcher = new MethodCompletion(Language.KOTLIN);
  /**
   * Wraps the insertion of every PsiMethod item that passes through processLookupElement, whether
   * or not it is ranked, so it can prefetch completions for the call's return type.
   */
  private InsertHandler<LookupElementDecorator<LookupElement>> methodSuggestionInsertHandler =
      new MethodSuggestionInsertHandler(
          methodCompletionsFetcher);
  /**
   * The listener last added to an active lookup. It is replaced on each registration so that one
   * lookup does not collect several listeners from this contributor.
   */
  private CompletionsLookupListener currentListener;

  @Override
  public boolean isValid(@NotNull CompletionParameters parameters,
                         @NotNull CompletionResultSet result) {
    // Kotlin support is checked first and on its own, before the assistant liveness and PSI
    // checks.
    if (!ObrolinUtils.isKotlinSupported()) {
      return false;
    }
    // All conditions must hold: not disabled, assistant alive, basic completion, caret right after
    // a dot, a Kotlin file, inside a dot-qualified expression, and a call whose value is not
    // consumed as isReturnTypeUsed defines it. For "val x = list." the last check fails, so this
    // contributor steps aside.
    if(!disabled && AssistantBridge.instance().isAlive()  && parameters .getCompletionType() == CompletionType.BASIC &&
        validPositionExpression.accepts(parameters.getPosition()) &&
        KotlinFileType.INSTANCE == parameters.getOriginalFile().getFileType() &&
        PsiTreeUtil.getParentOfType(parameters.getPosition(), KtDotQualifiedExpression.class) !=
            null && !isReturnTypeUsed(parameters.getPosition())) {
      return true;
    }
    return false;
  }

  @Override
  public void innerFillCompletionVariants(@NotNull CompletionParameters parameters,
                                          @NotNull CompletionResultSet result) {
    // Declared outside the try so the catch block can still log the query context when a later
    // step throws.
    QueryEventBuilder finalQeb = null;
    try {
      final Project project = parameters.getOriginalFile().getProject();
      finalQeb = methodCompletionsFetcher.getQueryEventBuilder(parameters.getPosition(), parameters.isAutoPopup());
      // With no query builder there is nothing to rank, so the method returns without calling
      // super.
      if (finalQeb == null) return;

      String triggeredElementString = getTriggeredElementString(parameters.getPosition());
      final Optional<Completions<MethodCompletionBean>> methodCompletions =
          getMethodCompletions(finalQeb, project, triggeredElementString);
      final List<MethodCompletionBean> topRelevantMethodCompletionBeans;
      // Beans are wrapped in MethodCompletionBeanDelegator, sorted by its natural order and cut to
      // the first five. The first of them later receives the highest priority.
      if (methodCompletions.isPresent() && methodCompletions.get().hasCompletions()) {
        final List<CompletionUtils.MethodCompletionBeanDelegator> localMethodCompletionBeans =
            methodCompletions.get().getCompletions().stream().map(
                (bean) -> new CompletionUtils.MethodCompletionBeanDelegator(bean,
                    false)).sorted().collect(
                Collectors.toList());
        topRelevantMethodCompletionBeans = getTopRelevantCompletions(localMethodCompletionBeans);
      } else {
        // No ranked completions: only the System.out.println special case can still add an item.
        // The listener is registered only if that special item exists. Super then runs as the
        // fallback.
        List<CompletionResult> specialResults = new ArrayList<>();
        processSpecialCompletions(parameters, specialResults, result, finalQeb, project, Collections.emptyList(), Optional.empty());
        if (!specialResults.isEmpty()) {
          registerLookupListener(parameters, result, finalQeb, Collections.emptyList(), triggeredElementString);
          addCompletionsToResultSet(result, Collections.emptyList(), specialResults);
        }
        super.innerFillCompletionVariants(parameters, result);
        return;
      }


      // Maps each top signature to its priority, icon and percentage. Later, any method item from
      // another contributor whose signature is found here becomes an Obrolin item.
      final Map<MethodSignature, CompletionBeanData> suggestedMethods =
          getRelevantMetohdsMap(topRelevantMethodCompletionBeans);

      // Removes the receiver variable from the by-type candidate map in place. This map is read by
      // getBestMethodParameterMatch when arguments are filled for bound completions.
      removeMethodTargetFromContextVariables(parameters, finalQeb.getPayload().getContext().getAllVariablesByType());
      final ArrayList<CompletionResult> notObrolinSuggestions = new ArrayList<>();
      final List<CompletionResult> obrolinMethodSuggestions = new ArrayList<>();
      try {
        final QueryEventBuilder queryBuilder = finalQeb;
        // Results from other contributors are collected, not passed on right away. They are only
        // passed after every contributor has run, with the Obrolin ones first.
        runRemainingContributors(result, parameters, new Consumer<CompletionResult>() {

          // Makes sure the special completion is added once, on the first result another
          // contributor emits, so it can reuse that result's prefix matcher and sorter. If no
          // result is emitted in this branch, the special completion is not added.
          private boolean specialCompletionsAdded;

          @Override
          public void consume(CompletionResult s) {
            if (!specialCompletionsAdded) {
              specialCompletionsAdded = true;
              processSpecialCompletions(parameters, obrolinMethodSuggestions, result, queryBuilder, project, topRelevantMethodCompletionBeans, Optional.of(s));
            }

            processLookupElement(parameters, result, queryBuilder,
                topRelevantMethodCompletionBeans,
                suggestedMethods, s, obrolinMethodSuggestions, notObrolinSuggestions
            );
          }
        });
      } catch (RuntimeException e) {
        // Any runtime failure raised while the other contributors run is rethrown wrapped as
        // ExceptionInOtherContributor. It then reaches the outer Throwable handler, which logs it
        // and falls back to super.
        throw new ExceptionInOtherContributor("Error running remaining contributors from " +
            "methods completions contributor", e);
      }

      // The listener is registered only when at least one Obrolin item was produced, so usage
      // events match the menus that showed Obrolin suggestions.
      if (!obrolinMethodSuggestions.isEmpty()) {
        registerLookupListener(parameters, result, finalQeb, topRelevantMethodCompletionBeans, triggeredElementString);
      }
      addCompletionsToResultSet(result, notObrolinSuggestions, obrolinMethodSuggestions);

    } catch (Throwable t) {
      // Reads the payload only when finalQeb is non-null. The failure could have happened before
      // the builder was created.
      final QueryPayload payload = ObjectCommonUtils.doIfNotNull(finalQeb, QueryEventBuilder::getPayload);
      ObrolinUtils.handleException(t, (reportError) -> {
        StringBuilder builder = new StringBuilder("Failed to query method completions");
        if (payload != null) {
          InvocationContext context = payload.getContext();
          builder.append(". variables = ").append(context.getVariables()).append(", fields = ").append(context.getFields());
        }
        ObrolinUtils.LOG.warn(builder.toString(), t);
      });
      // After any failure, completion falls back to the superclass behaviour, so the user still
      // gets the results that the superclass path produces.
      super.innerFillCompletionVariants(parameters, result);
    }
  }

  /**
   * For the variable being declared around the caret, drops its declared names from the query
   * context and from the candidate list of its own type. This keeps a variable from being offered
   * inside its own initializer. It does nothing when the caret is not inside a PsiVariable or when
   * no candidates of that type exist.
   */
  private void removeCurrentDeclaredVariables(@NotNull CompletionParameters parameters, QueryEventBuilder queryEventBuilder) {
    PsiVariable focalElement;
    if ((focalElement = getAssignmentFocalElement(parameters)) == null) return;

    DeclarationInformation declarationInformation = DeclarationInformation.makeFrom(focalElement);
    Set<String> declaredNames = declarationInformation.getDeclaredNames();
    queryEventBuilder.getPayload().getContext().removeVariablesDeclaredAt(declaredNames);
    Type currentElementType = Type.makeFrom(focalElement.getType());
    List<XRefItem> types;
    // Only the list for the focal variable's exact Type key is filtered. Candidates with the same
    // name stored under another type key stay.
    if ((types = queryEventBuilder.getPayload().getContext().getAllVariablesByType().get(currentElementType)) == null) return;

    for (Iterator<XRefItem> iterator = types.iterator(); iterator.hasNext(); ) {
      XRefItem localVariable = iterator.next();
      if (declaredNames.contains(localVariable.identifier))
        iterator.remove();
    }
  }

  /**
   * Attaches a listener to the editor's active lookup, built from the query payload, the ranked
   * beans and the triggered text. When no lookup is active nothing is attached and currentListener
   * keeps its previous value.
   */
  private void registerLookupListener(@NotNull CompletionParameters parameters,
                                      @NotNull CompletionResultSet result,
                                      QueryEventBuilder finalQeb, List<MethodCompletionBean> methodCompletionBeans,
                                      String triggeredElementString) {
    CompletionEvents.AnonymousEventData eventData =
      new CompletionEvents.AnonymousEventData(
        ProviderKind.METHOD,
        parameters.getOriginalFile().getProject(),
        finalQeb.getPayload(),
        KotlinLanguage.INSTANCE, methodCompletionBeans
      ).withTriggeredElement(triggeredElementString)
       .withCustomMenu(Boolean.FALSE);
    LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());
    if (activeLookup != null) {
      // Removes the earlier listener before adding the new one, so repeated completion calls on
      // the same lookup do not record duplicate events.
      if (currentListener != null) {
        activeLookup.removeLookupListener(currentListener);
      }
      currentListener = new CompletionsLookupListener(eventData);
      activeLookup.addLookupListener(currentListener);
    }
  }

  /**
   * Passes Obrolin items first, then the other contributors' items in the order they arrived.
   */
  private void addCompletionsToResultSet(@NotNull CompletionResultSet result,
                                         List<CompletionResult> notObrolinSuggestions,
                                         List<CompletionResult> obrolinMethodSuggestions) {
    CompletionSorter sorter =
        CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher("methodSuggestionsWeigher"));
    // Obrolin items are rewrapped with the priority sorter so they rank among themselves by
    // OBROLIN_LOOKUP_ELEMENT_PRIORITY. The other items keep their own sorters.
    for (CompletionResult res : obrolinMethodSuggestions) {
      result.passResult(CompletionResult
          .wrap(res.getLookupElement(), result.getPrefixMatcher(), sorter));
    }

    for (CompletionResult res : notObrolinSuggestions) {
      result.passResult(res);
    }
  }

  /**
   * Adds a single "out.println" item when the query's qualified class is java.lang.System, for
   * instance when completing "System.". It needs java.io.PrintStream to resolve in the project and
   * to declare println. The PSI element used is the first println overload that takes parameters.
   */
  private void processSpecialCompletions(@NotNull CompletionParameters parameters,
                                         List<CompletionResult> obrolinMethodSuggestions,
                                         @NotNull CompletionResultSet result, QueryEventBuilder finalQeb,
                                         Project project,
                                         List<MethodCompletionBean> topRelevantMethodCompletionBeans,
                                         Optional<CompletionResult> completionResult
  ) {

    // Special suggestion: System.out.println
    if (!"java.lang.System".equals(finalQeb.getPayload().getQualifiedClassName())) return;
    PsiClass psiClass =
        JavaPsiFacade.getInstance(project).findClass("java.io.PrintStream", GlobalSearchScope.allScope(project));
    if (psiClass == null) return;
    PsiMethod[] methodsByName = psiClass.findMethodsByName("println", false);
    if (methodsByName.length == 0) return;
    LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(
        Arrays.stream(methodsByName).filter(m -> {
          if (m.getParameterList().getParameters().length > 0) return true;
          return false;
        }).findFirst().get(), "out.println")
        .withTailText("(String x)", true)
        .withTypeText("void")
        .withIcon(ObrolinIcons.OBROLIN_BLUE)
        .withInsertHandler((context, item) ->
                JavaCompletionUtil.insertParentheses(context, item, false, true)
        );
    // Double.MAX_VALUE ranks this item above every other Obrolin item under the negated priority
    // weigher. Only the priority stored on the builder is used here, since the builder already
    // carries its own icon.
    processObrolinLookupElement(parameters, result, finalQeb, topRelevantMethodCompletionBeans, lookupElementBuilder, new CompletionBeanData(Double.MAX_VALUE, ObrolinIcons.OBROLIN_BLUE, null));
    // When a result from another contributor is available, its prefix matcher and sorter are
    // reused. Otherwise the item gets the current prefix matcher and a sorter that only weighs
    // Obrolin priority.
    obrolinMethodSuggestions.add(completionResult.isPresent() ? CompletionResult.wrap(lookupElementBuilder, completionResult.get().getPrefixMatcher(), completionResult.get().getSorter()) : CompletionResult
        .wrap(lookupElementBuilder, result.getPrefixMatcher(), CompletionSorter.emptySorter()
            .weigh(
                new ObrolinPriorityWeigher(
                    "specialSuggestionsWeigher"))));
  }


  /**
   * Removes the expression's receiver variable, by name and resolved type, from the by-type map. A
   * type whose list becomes empty is removed from the map as well, so no empty entries remain for
   * later lookups.
   */
  private void removeMethodTargetFromContextVariables(@NotNull CompletionParameters parameters, Map<Type, List<XRefItem>> candidatesInContextVariablesByType) {
    if (candidatesInContextVariablesByType.isEmpty()) return;
    Optional<PsiVariable> optionalTargetPsiVariable;
    if (!(optionalTargetPsiVariable = getTargetElement(parameters.getPosition())).isPresent()) {
      return;
    }
    PsiVariable targetPsiVariable = optionalTargetPsiVariable.get();
    Type type = Type.makeFrom(targetPsiVariable.getType());
    String identifier = targetPsiVariable.getName();
    final List<XRefItem> targetTypesInContext;
    // A missing type key is logged as a warning and the map is left unchanged.
    if ((targetTypesInContext = candidatesInContextVariablesByType.get(type)) == null) {
      ObrolinUtils.LOG.warn("Null targetTypesInContext for target type: " + targetPsiVariable.getType() + ", target" +
          " identifier = " + identifier);
      return;
    }
    for (Iterator<XRefItem> iterator = targetTypesInContext.iterator(); iterator.hasNext(); ) {
      XRefItem candidate = iterator.next();
      // Only the first candidate whose identifier equals the receiver's name is removed. A
      // variable without a name matches nothing.
      if (identifier == null || !identifier.equals(candidate.identifier)) continue;
      iterator.remove();
      break;
    }
    if (targetTypesInContext.isEmpty()) {
      candidatesInContextVariablesByType.remove(type);
    }
  }

  /**
   * Takes the first child of the position's parent and resolves its reference. Only a PsiVariable
   * counts as the target, so a receiver that is a call, a class or unresolved gives empty.
   */
  private Optional<PsiVariable> getTargetElement(@NotNull PsiElement position) {
    PsiElement expressionElement = position.getParent();
    if (expressionElement == null) return Optional.empty();
    PsiElement targetElement = expressionElement.getFirstChild();
    if (targetElement == null) return Optional.empty();
    PsiReference psiReference = targetElement.getReference();
    if (psiReference == null) return Optional.empty();
    PsiElement resolved = PsiUtils.safeResolve(psiReference);
    if (resolved instanceof PsiVariable) {
      return Optional.of((PsiVariable) resolved);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Returns the cast's type only when the nearest enclosing cast's operand is exactly
   * methodParent's parent. Otherwise returns empty, so a cast further out does not count.
   */
  private Optional<PsiType> getCastType(PsiElement methodParent) {
    PsiElement parent = methodParent.getParent();
    PsiTypeCastExpression castExpression =
        PsiTreeUtil.getParentOfType(methodParent, PsiTypeCastExpression.class);
    if (castExpression != null && castExpression.getOperand().equals(parent)) {
      return Optional.ofNullable(castExpression.getType());
    }
    return Optional.empty();
  }

  /**
   * Looks at the context of the nearest enclosing qualified expression. The value counts as used
   * in these cases: the right side of a plain "=" (compound operators such as "+=" do not count),
   * a property initializer, a reference expression, or a node whose element type prints as
   * CONDITION, WHILE or DO_WHILE.
   */
  private boolean isReturnTypeUsed(PsiElement element) {
    KtQualifiedExpression topParentExpression =
        PsiTreeUtil.getParentOfType(element, KtQualifiedExpression.class);
    if (topParentExpression == null) {
      return false;
    }
    PsiElement context = topParentExpression.getContext();
    if (context instanceof KtBinaryExpression) {
      return KtTokens.EQ.equals(((KtBinaryExpression) context).getOperationToken());
    } else if (context instanceof KtProperty) {
      return true;
    } else if (context instanceof KtReferenceExpression) {
      return true;
    } else if (context == null) {
      return false;
    }
    ASTNode node = context.getNode();
    if (node == null) return false;
    // Matches node types by their printed names rather than by Kotlin element type constants.
    String parentKind = node.getElementType().toString();
    if (Objects.equals(parentKind, "CONDITION") || Objects.equals(parentKind, "WHILE") ||
        Objects.equals(parentKind, "DO_WHILE")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the generic argument of the element's type when there is exactly one (no comma), when
   * that argument is not generic itself, and when some assignment type can be assigned from it.
   * For example, a single argument java.lang.String with java.lang.CharSequence among the
   * assignment types gives String, while "K,V" gives empty.
   */
  private Optional<PsiType> getRelevantGenericType(Project project,
                                                   PsiElement element,
                                                   Set<PsiType> assignmentCompletionTypes) {
    PsiType relevantPsiType = null;
    if (!assignmentCompletionTypes.isEmpty()) {
      String fullyQualifiedClassName;
      if ((fullyQualifiedClassName = methodCompletionsFetcher.getElementType(element).getGenericParameters()) != null && !fullyQualifiedClassName.contains(",")) {
        PsiType genericPsiType;
        if ((genericPsiType = JavaPsiFacade.getElementFactory(project).createTypeFromText(fullyQualifiedClassName, element)) != null &&
            !genericPsiType.getCanonicalText().contains("<") &&
            assignmentCompletionTypes.stream().anyMatch(candidate -> candidate.isAssignableFrom(genericPsiType))) {
          relevantPsiType = genericPsiType;
        }
      }
    }
    return Optional.ofNullable(relevantPsiType);
  }

  /**
   * Keeps the first five entries of an already sorted list; a shorter list comes back whole.
   */
  private List<MethodCompletionBean> getTopRelevantCompletions(List<CompletionUtils.MethodCompletionBeanDelegator> completions) {
    return completions.stream().limit(5).collect(Collectors.toList());
  }

  /**
   * Walks the list from last to first, giving priorities 0, 10, 20 and so on. With five beans the
   * first gets 40 and the last 0. Since the weigher is negated, the first bean sorts first. When
   * two beans share a signature, the entry put later, from the earlier position in the list, wins.
   */
  private Map<MethodSignature, CompletionBeanData> getRelevantMetohdsMap(List<MethodCompletionBean> methodCompletions) {
    Icon privateIcon = null;
    double priority = 0.0;
    Map<MethodSignature, CompletionBeanData> suggestedMethods =
        new HashMap<>(methodCompletions.size());
    for (int i = methodCompletions.size() - 1; i >= 0; i--) {
      MethodCompletionBean methodCompletion = methodCompletions.get(i);
      final Icon icon;
      if (methodCompletion.isPrivate()) {
        // The private icon is fetched once per call and reused for every further private bean.
        icon = privateIcon == null ? (privateIcon = ObrolinIcons.getPrivateIcon()) : privateIcon;
      } else {
        icon = ObrolinIcons.OBROLIN_BLUE;
      }
      suggestedMethods
          .put(methodCompletion.getMethodSignature(),
              new CompletionBeanData(priority, icon, ((CompletionUtils.MethodCompletionBeanDelegator)methodCompletion).getWeightedScorePercentage()));
      priority += 10.0;
    }
    return suggestedMethods;
  }

  private Optional<Completions<MethodCompletionBean>> getMethodCompletions(QueryEventBuilder qeb,
                                                                           @NotNull Project project,
                                                                           String suggestionOrigin) {
    // Stays null on timeout, which the caller treats the same as "no completions" and sends down
    // the fallback path.
    Completions result = null;
    try {
      result = methodCompletionsFetcher
          .getCompletions(qeb, project, MAX_WAITING_TIME);
    } catch (QueryTimeoutException e) {
      // A timeout is reported as a completion event with the waiting time and whether it hit the
      // cache. It is not rethrown.
      CompletionEvents.gotTimeout(project, ProviderKind.METHOD, "Menu", qeb == null ? null : qeb.getPayload(), suggestionOrigin, MAX_WAITING_TIME, e.isCacheHit(), Language.KOTLIN);
    }
    return Optional.ofNullable(result);
  }

  /**
   * @return assignment completions grouped by the method completion they use first, each paired with a weight
   * that grows from the last completion to the first
   */
  private Map<MethodSignature, List<Pair<LocalCompletion, Double>>> getAssignmentCompletionsMap(
      Optional<Completions<LocalCompletion>> assignmentCompletions,
      Completions<MethodCompletionBean> methodCompletions,
      String declaringClassName) {

    // Weights count up from 0 starting at the last completion, so with three qualifying
    // completions the first in the list gets 2.0. Only completions whose first used method targets
    // declaringClassName and equals one of the method completions' signatures are kept.
    if (!assignmentCompletions.isPresent()) return Collections.emptyMap();
    Completions<LocalCompletion> completions;
    if (!(completions = assignmentCompletions.get()).hasCompletions())
      return Collections.emptyMap();
    double optionMaxWeight = 0.0;
    Map<MethodSignature, List<Pair<LocalCompletion, Double>>> dataMap =
        new HashMap<>();
    for (int i = completions.getCompletions().size() - 1; i >= 0; i--) {
      Optional<MethodSignature> assignmentMethod;
      LocalCompletion localCompletion = completions.getCompletions().get(i);
      if ((assignmentMethod = localCompletion.getFirstUsedMethod()).isPresent() &&
          assignmentMethod.get().getTargetType().getFullyQualifiedName().equals(declaringClassName)) {
        Optional<MethodSignature> mappedMethod =
            methodCompletions.getCompletions().stream().filter((m) -> m.getMethodSignature()
                .equals(assignmentMethod.get())).map(MethodCompletionBean::getMethodSignature).findFirst();
        if (mappedMethod.isPresent()) {
          // The shared counter goes up only for completions that are added, so weights stay
          // consecutive across all signatures.
          dataMap.computeIfAbsent(mappedMethod.get(), (k) -> new ArrayList<>()).add(new Pair<>(localCompletion, optionMaxWeight++));
        }
      }
    }
    return dataMap;
  }

  /**
   * Queries local expression completions for the variable enclosing the caret, with the expected
   * type as the focal class. Primitive non-null types also set the primitive flag. An empty result
   * means the query could not be built or the request timed out.
   */
  private Optional<Completions<LocalCompletion>> getAssignmentCompletions(@NotNull CompletionParameters parameters,
                                                                          PsiType expectedType,
                                                                          InvocationContext context) {
    QueryEventBuilder localQeb;
    PsiElement focalElement = getAssignmentFocalElement(parameters);
    if ((localQeb = LocalCompletionGetter.makeQuery(parameters.getEditor(), focalElement, parameters.isAutoPopup(),
        InvocationContextHelper.getInstance(parameters.getPosition().getProject()).duplicate(context))) == null)
      return Optional.empty();

    localQeb.withFullyQualifiedClass(expectedType.getCanonicalText());
    if (TypeConversionUtil.isPrimitiveAndNotNull(expectedType)) {
      localQeb.withPrimitiveFocal();
    }
    try {
      return Optional
          .of(LocalCompletionGetter.getCompletions(localQeb, MAX_WAITING_TIME));
    } catch (QueryTimeoutException e) {
      CompletionEvents.gotTimeout(parameters.getOriginalFile().getProject(), ProviderKind.METHOD, "Menu",
          localQeb.getPayload(), focalElement.toString(), MAX_WAITING_TIME, e.isCacheHit(), Language.KOTLIN);
    }
    return Optional.empty();

  }


  /**
   * The nearest PsiVariable enclosing the caret, or null when there is none.
   */
  private PsiVariable getAssignmentFocalElement(
      @NotNull CompletionParameters parameters) {
    return PsiTreeUtil
        .getParentOfType(parameters.getPosition(), PsiVariable.class);
  }

  /**
   * Sorts each result from another contributor into the Obrolin list or the other list. Only
   * PsiMethod items get the insert handler. Of those, only non-deprecated methods whose signature
   * is among the ranked ones become Obrolin items, together with a possible bound variant.
   */
  private void processLookupElement(@NotNull CompletionParameters parameters,
                                    @NotNull CompletionResultSet result,
                                    QueryEventBuilder qeb,
                                    List<MethodCompletionBean> methodCompletionBeans,
                                    Map<MethodSignature, CompletionBeanData> completionBeanDataMap,
                                    CompletionResult completionResult,
                                    List<CompletionResult> obrolinMethodSuggestions,
                                    List<CompletionResult> notObrolinSuggestions) {
    try {
      if (completionResult.getLookupElement() == null) return;

      PsiElement psiElement = completionResult.getLookupElement().getPsiElement();
      LookupElement obrolinLookupElement;
      CompletionBeanData currentCompletionData;
      if (psiElement instanceof PsiMethod) {
        obrolinLookupElement = LookupElementDecorator
            .withInsertHandler(completionResult.getLookupElement(),
                methodSuggestionInsertHandler);
        completionResult = completionResult.withLookupElement(obrolinLookupElement);
        PsiMethod psiMethod = (PsiMethod) psiElement;
        // The signature's target type is the queried qualified class, not the method's declaring
        // class. This makes it line up with the signatures of the ranked beans.
        MethodSignature methodSignature = psiMethodToMethodSignature(psiMethod, qeb.getPayload().getQualifiedClassName());
        // The search query is attached to every method item, ranked or not.
        setLookupSearchQuery(qeb, completionResult.getLookupElement(), psiMethod, methodSignature);
        if (!psiMethod.isDeprecated() &&
            ((currentCompletionData = completionBeanDataMap.get(
                methodSignature)) != null)) {
          completionResult = completionResult
              .withLookupElement(processObrolinLookupElement(parameters, result,
                  qeb, methodCompletionBeans, completionResult.getLookupElement(), currentCompletionData));
          // The percentage suffix is shown only when the bean had one and the setting was active
          // when the class loaded.
          if (currentCompletionData.getPercentage() != null && METHOD_COMPLETIONS_PERCENTAGE_ACTIVE) {
            completionResult = completionResult.withLookupElement(CompletionUtils.withCompletionPercentageText(completionResult.getLookupElement(), currentCompletionData.getPercentage()));
          }

          obrolinMethodSuggestions.add(completionResult);
          addBoundCompletion(parameters.getPosition().getProject(), qeb, psiMethod, obrolinMethodSuggestions,
              completionResult, currentCompletionData.getIcon(), currentCompletionData.getPriority());
        } else {
          notObrolinSuggestions.add(completionResult);
        }
      } else {
        notObrolinSuggestions.add(completionResult);
      }
    } catch (RuntimeException e) {
      StringBuilder builder =
          new StringBuilder("Failed to handle method lookup element: ").append(completionResult);
      QueryPayload payload;
      if (qeb != null && (payload = qeb.getPayload()) != null) {
        InvocationContext context = payload.getContext();
        builder.append(". variables = ").append(context.getVariables()).append(", fields = ").append(context.getFields());
      }
      ObrolinUtils.LOG.warn(builder.toString(), e);
      // If handling fails, the result is passed straight to the result set, possibly already
      // rewrapped. The item is still shown, but outside the Obrolin-first ordering.
      result.passResult(completionResult);
    }
  }

  /**
   * Stores the search query built from "QualifiedClass.methodName" on the element, plus a lazy
   * provider for its class, method and parameter data. When CompletionUtils gives no query,
   * neither value is stored.
   */
  private void setLookupSearchQuery(QueryEventBuilder qeb, LookupElement lookupElement, PsiMethod method, MethodSignature methodSignature) {
    String signature = qeb.getPayload().getQualifiedClassName() + "." + methodSignature.getMethodName();
    Optional<String> searchQuery = CompletionUtils.getSearchQuery(signature, true);
    if (!searchQuery.isPresent()) return;
    lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY, searchQuery.get());
    // The provider builds its data only when called, reading the payload and the method at that
    // time.
    lookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER, (ICompletionSearchQueryDataProvider) () -> {
      ImmutableList<ICompletionSearchQueryData> list = ImmutableList.of(new ICompletionSearchQueryData() {

        @Nullable
        @Override
        public String getClassName() {
          return qeb.getPayload().getClassName();
        }

        @Nullable
        @Override
        public String getFullyQualifiedClassName() {
          return qeb.getPayload().getQualifiedClassName();
        }

        @Override
        public String getMethodName() {
          return method.getName();
        }

        @Override
        public @NotNull String[] getParameters() {
          // Parameter types are given in canonical form, generics included, e.g.
          // "java.util.List<java.lang.String>".
          return Arrays.stream(method.getParameterList().getParameters()).map(p -> p.getType().getCanonicalText()).toArray(String[]::new);
        }
      });
      return list;
    });
  }

  /**
   * Builds a signature that can be compared with ranked beans. Parameters are erased. A type
   * variable becomes java.lang.Object with its array dimensions kept, varargs use the component
   * type, and arrays become their deep component type plus a dimension count, so String[][]
   * becomes ("java.lang.String", 2). The return type is not erased.
   */
  private MethodSignature psiMethodToMethodSignature(PsiMethod psiMethod,
                                                     String targetQualifiedName) {
    PsiType returnType = psiMethod.getReturnType();
    return new MethodSignature(psiMethod.getName(),
        new com.obrolin.intellij.common.model.Type(targetQualifiedName, 0),
        Arrays.stream(psiMethod.getParameterList().getParameters())
            .map((p) -> {
              PsiType erasedType;
              if (PsiUtils.isGenericType(erasedType = TypeConversionUtil.erasure(p.getType()))) {
                return new com.obrolin.intellij.common.model.Type("java.lang.Object",
                    erasedType.getArrayDimensions());
              } else if (erasedType instanceof PsiEllipsisType) {
                return new com.obrolin.intellij.common.model.Type(
                    ((PsiEllipsisType) erasedType).getComponentType()
                        .getCanonicalText(),
                    erasedType.getArrayDimensions());
              } else {
                return new com.obrolin.intellij.common.model.Type(erasedType.getDeepComponentType().getCanonicalText(),
                    erasedType.getArrayDimensions());
              }
            }).toArray(com.obrolin.intellij.common.model.Type[]::new),
        new com.obrolin.intellij.common.model.Type(returnType.getCanonicalText(), returnType.getArrayDimensions()));
  }

  /**
   * Builds a second item such as "put(key, value)" with each parameter bound to a variable in
   * scope. If any parameter finds no match, no bound item is added. Methods without parameters get
   * none either.
   */
  private void addBoundCompletion(Project project, QueryEventBuilder qeb, PsiMethod psiMethod,
                                  List<CompletionResult> result, CompletionResult item, Icon icon, double priority) {
    if (psiMethod.getParameterList().getParametersCount() > 0) {
      PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
      Map<Type, List<XRefItem>> types = qeb.getPayload().getContext().getAllVariablesByType();
      XRefItem[] parameterTypes = new XRefItem[parameters.length];
      JavaMethodCallElement castedMethodElement = item.getLookupElement().as(JavaMethodCallElement.CLASS_CONDITION_KEY);
      for (int i = 0; i < parameters.length; i++) {
        PsiParameter psiParameter = parameters[i];
        // With the last argument set to true, this gives a varargs parameter's element type, and
        // the call's substitutor then replaces type variables with the concrete receiver types
        // when the item is a Java method call.
        PsiType parameterType = PsiTypesUtil.getParameterType(parameters, i, true);
        if (castedMethodElement != null) {
          parameterType = castedMethodElement.getSubstitutor().substitute(parameterType);
        }
        Optional<XRefItem> bestMethodParameterMatch = getBestMethodParameterMatch(project, parameterType, psiParameter.getName(), types);
        if (!bestMethodParameterMatch.isPresent()) {
          return;
        }
        parameterTypes[i] = bestMethodParameterMatch.get();
      }
      StringBuilder boundSignatureBuilder = new StringBuilder(psiMethod.getName() + "(")
          .append(Arrays.stream(parameterTypes).map(p -> p.identifier).collect(Collectors.joining(", "))).append(")");
      icon = CompletionUtils.buildSpecialCompletionIcon(icon, ObrolinIcons.BOUND_COMPLETION, psiMethod);
      LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(psiMethod, boundSignatureBuilder.toString())
          .withIcon(icon);
      if (castedMethodElement != null) {
        lookupElementBuilder = lookupElementBuilder.withTypeText(castedMethodElement.getType().getPresentableText());
      }
      // The offset of 5 puts the bound item just below its own method and above the next lower
      // ranked one. For example, with methods at 40 and 30, the bound variant of the 30 method
      // gets 35.
      double boundCompletionPriority = priority + 5.0;
      lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, boundCompletionPriority);
      lookupElementBuilder.putCopyableUserData(ObrolinLookupElement.OBROLIN_BOUND_METHOD_COMPLETION, Boolean.TRUE);
      boolean privateCompletion = ObrolinLookupElementBase.isPrivateCompletion(item.getLookupElement());
      LookupElement prioritizedLookupElementWithClassNameHandling = new ObrolinLookupElement<>(PrioritizedLookupElement.withPriority(lookupElementBuilder, boundCompletionPriority), privateCompletion);
      result.add(item.withLookupElement(prioritizedLookupElementWithClassNameHandling));
    }
  }

  /**
   * A context variable whose name equals the parameter name and whose type fits wins at once. For
   * primitives, String, Object and CharSequence only that name match is accepted, since too many
   * variables would fit. For other types, one fitting candidate is returned directly. With
   * several, the last one for which isBeforeFocal holds is returned, or the first candidate seen
   * when none does.
   */
  private Optional<XRefItem> getBestMethodParameterMatch(Project project, PsiType parameterType, String psiParameterName, Map<Type, List<XRefItem>> types) {
    List<XRefItem> matches = new ArrayList<>();
    boolean exclusiveCandidate = !PsiUtils.isPrimitiveType(parameterType) && !parameterType.getCanonicalText().equals("java.lang.String") &&
        !parameterType.getCanonicalText().equals("java.lang.Object") && !parameterType.getCanonicalText().equals("java.lang.CharSequence");
    XRefItem earliestCandidate = null;
    for (Map.Entry<Type, List<XRefItem>> entry : types.entrySet()) {
      Type type = entry.getKey();

      // Context types that do not resolve to a PsiType are skipped. A null dimension count is read
      // as 0.
      PsiType currentType = CommonPsiUtils.Java.getPsiTypeFromQualifiedClassName(project, type.fullyQualifiedName, type.dimensions == null ? 0 : type.dimensions.intValue());
      if (ObjectCommonUtils.notNullAndPredicate(currentType, parameterType::isAssignableFrom)) {
        for (XRefItem candidate : entry.getValue()) {
          if (psiParameterName.equals(candidate.identifier)) {
            return Optional.of(candidate);
          } else if (exclusiveCandidate) {
            matches.add(candidate);
            if (earliestCandidate != null && !candidate.isBeforeFocal()) continue;
            earliestCandidate = candidate;
          }
        }

      }
    }
    if (matches.isEmpty()) return Optional.empty();
    if (matches.size() == 1) return Optional.of(matches.get(0));
    return Optional.of(earliestCandidate);
  }

  /**
   * Stores the priority on the element passed in, then returns a decorator whose renderer draws
   * the delegate and then replaces its icon. The caller must use the returned element for the icon
   * to appear.
   */
  private LookupElement processObrolinLookupElement(@NotNull CompletionParameters parameters,
                                                   @NotNull CompletionResultSet result,
                                                   QueryEventBuilder finalQeb,
                                                   List<MethodCompletionBean> methodCompletionBeans, LookupElement obrolinLookupElement,
                                                   CompletionBeanData obrolinCompletionData) {
    final double priority = obrolinCompletionData.getPriority();
    // Stored as copyable user data so ObrolinPriorityWeigher can read it from copies of the element
    // too.
    obrolinLookupElement.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY,
        priority);
    return LookupElementDecorator
        .withRenderer(obrolinLookupElement, new LookupElementRenderer<LookupElementDecorator<LookupElement>>() {
          @Override
          public void renderElement(LookupElementDecorator<LookupElement> element,
                                    LookupElementPresentation presentation) {
            element.getDelegate().renderElement(presentation);
            presentation.setIcon(obrolinCompletionData.getIcon());
          }
        });
  }

  /**
   * During completion the position text ends with IntelliJ's 19-character dummy identifier. The
   * parent's text is taken without that suffix, so "list.addIntellijIdeaRulezzz" becomes
   * "list.add". Other positions fall back to the element's toString.
   */
  private String getTriggeredElementString(PsiElement position) {
    if (StringUtil.notNullize(position.getText()).endsWith("IntellijIdeaRulezzz")) {
      PsiElement medium = position.getParent();
      String psiString = medium != null ? medium.getText() :
          position.getText();
      return psiString.substring(0, psiString.length() - 19);
    } else {
      return position.toString();
    }
  }

  /**
   * Starts a prefetch of method completions for the return type of the call being inserted, then
   * always runs the wrapped element's own insertion in the finally block, even after a failure.
   */
  static class MethodSuggestionInsertHandler
      implements InsertHandler<LookupElementDecorator<LookupElement>> {

    private final MethodCompletion methodCompletionsFetcher;

    public MethodSuggestionInsertHandler(MethodCompletion methodCompletionsFetcher) {
      this.methodCompletionsFetcher = methodCompletionsFetcher;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context,
                             @NotNull LookupElementDecorator<LookupElement> item) {
      try {
        JavaMethodCallElement callElement;
        if ((
            callElement =
                item.as(ClassConditionKey.create(JavaMethodCallElement.class))) != null) {
          PsiType psiType;
          // Only non-void calls are prefetched, because a void result has no members to complete
          // next.
          if ((psiType = callElement.getType()) != null &&
              psiType != PsiType.VOID) {
            PsiElement psiElement = item.getPsiElement();
            String pKind = psiElement.toString();
            String s = psiType.getPresentableText();
            String presentable = PsiUtils.eraseGenerics(s);
            String canonical = psiType.getCanonicalText();
            // The focal class is the canonical return type with its generics erased, so a method
            // returning java.util.List<java.lang.String> prefetches for the List class.
            String fqcn = PsiUtils.eraseGenerics(canonical);
            if (psiElement != null) {
              // The query is built inside a read action on a pooled thread, so the insertion
              // itself does not wait for the prefetch. Failures there are only logged.
              ApplicationManager.getApplication()
                  .executeOnPooledThread(() -> {
                    try {
                      QueryEventBuilder prefetchQueryPayloadBuilder;
                      if ((prefetchQueryPayloadBuilder = IDEUtils.runReadAction(this, (Computable<QueryEventBuilder>) () -> methodCompletionsFetcher.getQueryEventBuilder(psiElement, true))) != null) {
                        prefetchQueryPayloadBuilder.withFullyQualifiedClass(fqcn);
                        methodCompletionsFetcher.executePrefetchQuery(prefetchQueryPayloadBuilder, context.getProject());
                      }
                    } catch (RuntimeException e) {
                      ObrolinUtils.LOG.warn("Error executing prefetch query in method completion insert handler.", e);
                    }
                  });
            }

          }
        }
      } catch (RuntimeException t) {
        ObrolinUtils.LOG.warn("Error in method completion insert handler.", t);
      } finally {
        // Skipping the delegate would leave the chosen item without the text and parentheses its
        // own handler inserts.
        if (item.getDelegate() != null) {
          item.getDelegate().handleInsert(context);
        } else {
          ObrolinUtils.LOG.warn("Failed delegating method completion insertion handling. Delegate is null.");
        }
      }
    }
  }

  /**
   * Sorts by the priority stored in OBROLIN_LOOKUP_ELEMENT_PRIORITY, so the special item
   * (Double.MAX_VALUE) comes first, then ranked methods and their bound variants.
   */
  static class ObrolinPriorityWeigher extends LookupElementWeigher {

    protected ObrolinPriorityWeigher(String name) {
      // The weigher is negated, so a higher OBROLIN_LOOKUP_ELEMENT_PRIORITY sorts earlier. Elements
      // without that user data weigh null.
      super(name, true, false);
    }


    @Nullable
    @Override
    public Comparable weigh(@NotNull LookupElement element) {
      return element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
    }
  }

  /**
   * Matches a name only when it starts with the prefix, ignoring case. prefixMatches reuses the
   * same test, so matches in the middle of a name or by camel-case humps are rejected.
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
   * Data held for each ranked signature: the priority that drives sorting and bound-item offsets,
   * the icon to draw, and the optional model percentage. The percentage is null for the special
   * item.
   */
  static class CompletionBeanData {

    private final Double priority;
    private final Icon icon;
    private final Float percentage;

    public CompletionBeanData(Double priority, Icon icon, Float percentage) {
      this.priority = priority;
      this.icon = icon;
      this.percentage = percentage;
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
