/*
 * Adds ranked method suggestions from the assistant backend to basic Java completion after a "."
 * inside a class. It builds a query for the caret position and waits a bounded time for backend
 * completions. It narrows those to at most five by expected type and turns them into a
 * signature-to-score-and-icon map. It then runs the remaining contributors, passing on matching
 * method elements at once, tagged with an icon and a priority, and adding every other element
 * afterwards. Each method element gets an insert handler that prefetches suggestions for the
 * inserted call's return type on a pooled thread. Errors from other contributors are rethrown,
 * while this contributor's own failures are logged and fall back to the default behaviour.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import static com.intellij.patterns.PsiJavaPatterns.or;
import static com.intellij.patterns.PsiJavaPatterns.psiClass;
import static com.intellij.patterns.PsiJavaPatterns.psiElement;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.CompletionsLookupListener;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEvents;
import com.obrolin.intellij.lean.assistant.completion.local.ProviderKind;
import com.obrolin.intellij.lean.assistant.completion.local.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.JavaCompletionUtil;
import com.intellij.codeInsight.completion.JavaMethodCallElement;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.MutableLookupElement;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiLoopStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Instances keep mutable state across completion calls: currentListener remembers the lookup
 * listener from the last first-match, so it can be removed before another is added.
 */
public class MethodsCompletionContributor extends CompletionContributor {
  private static final long MAX_REQUEST_WAITING_TIME_MILLIS = 100L;
  private static final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 5000L;
  /**
   * Picked once at class load: 5000 ms when the application runs in unit-test mode, otherwise 100
   * ms. It is the longest time getMethodCompletions blocks the completion thread waiting for
   * backend results.
   */
  static final long MAX_WAITING_TIME =
      ApplicationManager.getApplication().isUnitTestMode()
          ? MAX_REQUEST_WAITING_TIME_FOR_TESTS
          : MAX_REQUEST_WAITING_TIME_MILLIS;
  /**
   * Evaluated once at class load, so a change after start-up has no effect. When true,
   * fillCompletionVariants always goes straight to the superclass.
   */
  private static final boolean disabled = ObrolinUtils.hasMultiplePlugins();

  /**
   * Set exactly once by the static initializer below and only read afterwards, in
   * fillCompletionVariants.
   */
  private static PsiJavaElementPattern.Capture<PsiElement> validPositionExpression;

  /**
   * The same fetcher is handed to the insert handler, so the completion queries and the prefetch
   * queries both go through this one instance.
   */
  private final MethodCompletion methodCompletionsFetcher = new MethodCompletion();
  private InsertHandler methodSuggestionInsertHandler =
      new MethodSuggestionInsertHandler(methodCompletionsFetcher);
  private CompletionsLookupListener currentListener;

  static {
    String versionName = ApplicationInfo.getInstance().getVersionName();
    // Either condition selects the broad pattern. Otherwise the narrow pattern further below also
    // rules out declarations, field initialisers, argument lists, return statements, and positions
    // that PsiUtils.getInsideCondition matches for if statements, loops and assignments.
    if ((versionName != null && versionName.contains("IntelliJ"))
        || ObrolinPersistentState.getInstance().getState().getGeneration() >= 5) {
      // Accepts any element that sits inside a class and whose preceding leaf is ".". For example,
      // the identifier after "list." in a method body qualifies.
      validPositionExpression =
          psiElement()
              .inside(psiClass())
              .and(
                  psiElement()
                      .afterLeaf("."));
    } else {
      validPositionExpression =
          psiElement()
              .inside(psiClass())
              .and(
                  psiElement()
                      .afterLeaf(".")
                      .andNot(
                          or(
                              psiElement().inside(PsiDeclarationStatement.class),
                              psiElement().inside(PsiField.class),
                              psiElement().inside(PsiExpressionList.class),
                              psiElement().inside(PsiReturnStatement.class),
                              PsiUtils.getInsideCondition(
                                  false, psiElement(PsiIfStatement.class), psiElement(PsiStatement.class)),
                              PsiUtils.getInsideCondition(
                                  false, psiElement(PsiLoopStatement.class), psiElement(PsiStatement.class)),
                              psiElement()
                                  .withParent(PsiReferenceExpression.class)
                                  .and(
                                      PsiUtils.getInsideCondition(
                                          false,
                                          psiElement(PsiAssignmentExpression.class),
                                          psiElement(PsiStatement.class))))));
    }
  }

  /**
   * Entry point for each completion request. Without a query builder, completions or an error, it
   * leaves the work to the superclass. Otherwise it ranks the backend's methods against the
   * expected type and decorates the other contributors' results as they stream past.
   */
  @Override
  public void fillCompletionVariants(
      @NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // All four checks must pass. Non-basic completion types, such as smart completion, and
    // positions that fail the pattern are left entirely to the superclass.
    if (!disabled
        && AssistantBridge.instance().isAlive()
        && parameters.getCompletionType() == CompletionType.BASIC
        && validPositionExpression.accepts(parameters.getPosition())) {
      // Built from the caret element. A null result means no query can be made for this position,
      // and the code then falls back to default completion.
      QueryEventBuilder qeb =
          methodCompletionsFetcher.getQueryEventBuilder(
                  parameters.getPosition(), parameters.isAutoPopup());
      try {
        if (qeb == null) {
          super.fillCompletionVariants(parameters, result);
          return;
        }

        // A cast directly around the qualified expression outranks the surrounding context.
        // getExpectedTypes then returns only the cast type.
        Optional<PsiType> castType = getCastType(parameters.getPosition());
        Set<PsiType> expectedTypes = getExpectedTypes(parameters, castType);
        Project project = parameters.getEditor().getProject();
        // Only present when there are expected types and the qualifier's single generic argument
        // fits one of them. It widens filtering to methods that return java.lang.Object.
        Optional<PsiType> elementGenericPsiType =
            getRelevantGenericType(project, parameters.getPosition(), expectedTypes);
        // Empty when the backend did not answer within MAX_WAITING_TIME. The timeout is already
        // reported as an event by then.
        Optional<Completions<MethodCompletionBean>> completions =
            getMethodCompletions(qeb, getTriggeredElementString(parameters.getPosition()));
        if (completions.isPresent() && completions.get().hasCompletions()) {
          // An empty expected-type set means ranking used backend order only. This flag is
          // forwarded into the menu-opened event.
          boolean returnTypeUsed = !expectedTypes.isEmpty();
          List<MethodCompletionBean> topRelevantMethodCompletionBeans =
              getTopRelvantCompletions(
                  project, completions.get(), expectedTypes, elementGenericPsiType, castType);

          // Keyed by name and parameter strings only. MethodSignature.equals ignores the return
          // type, so overloads are told apart by parameters alone.
          Map<MethodSignature, Pair<Double, Icon>> suggestedMethods =
              getRelevantMetohdsMap(project, topRelevantMethodCompletionBeans);

          // A one-element array so the lambda can flip it. It makes the menu event, listener swap
          // and advertisement happen only on the first matching element of this request.
          boolean[] obrolinSuggestionFound = new boolean[1];
          try {
            // suggestions without Obrolin data are collected and added after the other contributors
            List<LookupElement> notObrolinSuggestions = new ArrayList<>();
            // Obrolin-matched methods are passed through immediately as each contributor result
            // arrives. Everything else, including non-method elements and deprecated methods, is
            // held in notObrolinSuggestions.
            result.runRemainingContributors(
                parameters,
                completionResult ->
                    processLookupElement(
                        parameters,
                        result,
                        qeb,
                        topRelevantMethodCompletionBeans,
                        suggestedMethods,
                        obrolinSuggestionFound,
                        completionResult,
                        returnTypeUsed,
                        notObrolinSuggestions));

            // Added only after every remaining contributor has finished, so matched methods reach
            // the result set before everything in this list.
            result.addAllElements(notObrolinSuggestions);

          } catch (RuntimeException re) {
            // Wrapping marks the error as coming from another contributor. The outer handler can
            // then rethrow it instead of logging it as a failed query and calling the superclass.
            throw new ExceptionInOtherContributor(re);
          }

        } else {
          super.fillCompletionVariants(parameters, result);
        }

      } catch (ExceptionInOtherContributor eioc) {
        // Logs the wrapper, then rethrows the unwrapped original exception. Callers see the other
        // contributor's own RuntimeException type.
        ObrolinUtils.LOG.warn(
            "Error running remaining contributors from methods completions contributor.", eioc);
        throw (RuntimeException) eioc.getCause();
      } catch (Exception e) {
        // The message includes the invocation context's variables and fields when a payload
        // exists, to give the failure its local context.
        StringBuilder sb = new StringBuilder("Failed to query method completions");
        if (qeb != null) {
          QueryPayload payload = qeb.getPayload();
          if (payload != null) {
            InvocationContext invocationContext = payload.getContext();
            sb.append(". variables = ")
                .append(invocationContext.getVariables())
                .append(", fields = ")
                .append(invocationContext.getFields());
          }
        }
        ObrolinUtils.LOG.warn(sb.toString(), e);
        // After any failure of its own, the request still gets default completion.
        super.fillCompletionVariants(parameters, result);
      }
    } else {
      super.fillCompletionVariants(parameters, result);
    }
  }

  /**
   * Returns a cast type only when the element's direct parent is the operand of the nearest
   * enclosing cast. For "(String) obj.get<caret>", the reference "obj.get…" is the operand, so
   * String is returned. In "(String) foo(obj.<caret>)", the operand is the call, so the result is
   * empty.
   */
  private Optional<PsiType> getCastType(PsiElement focalElement) {
    PsiElement elementParent = focalElement.getParent();
    PsiTypeCastExpression castExpression =
        PsiTreeUtil.getParentOfType(focalElement, PsiTypeCastExpression.class);
    if (castExpression != null && castExpression.getOperand().equals(elementParent)) {
      return Optional.ofNullable(castExpression.getType());
    }
    return Optional.empty();
  }

  /**
   * An explicit cast yields a one-element set. Without one, IntelliJ's own expected-type inference
   * for the position is used, which may be empty.
   */
  private Set<PsiType> getExpectedTypes(
      CompletionParameters parameters, Optional<PsiType> castType) {
    if (castType.isPresent()) {
      return Collections.singleton(castType.get());
    } else {
      return JavaCompletionUtil.getExpectedTypes(parameters);
    }
  }

  /**
   * Looks at the generic parameter string of the qualifier's element type. Comma-containing
   * strings are skipped, so a two-parameter type such as a map never qualifies. The parsed type
   * must have no "<" itself and must be assignable to at least one expected type. For example,
   * "java.lang.String" against an expected CharSequence yields String.
   */
  private Optional<PsiType> getRelevantGenericType(
      Project project, PsiElement focalElement, Set<PsiType> expectedTypes) {
    if (!expectedTypes.isEmpty()) {
      String genericParameters =
          methodCompletionsFetcher.getElementType(focalElement).getGenericParameters();
      if (genericParameters != null && !genericParameters.contains(",")) {
        PsiType elementGenericPsiType =
            JavaPsiFacade.getElementFactory(project)
                .createTypeFromText(genericParameters, focalElement);
        if (elementGenericPsiType != null
            && !elementGenericPsiType.getCanonicalText().contains("<")
            && expectedTypes.stream()
                .anyMatch(expectedType -> expectedType.isAssignableFrom(elementGenericPsiType))) {
          return Optional.of(elementGenericPsiType);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Without expected types, this keeps the first five completions in backend order. With them, it
   * keeps the first five whose return type fits some expected type, directly or after boxing or
   * unboxing. It also keeps methods returning java.lang.Object when a relevant generic type was
   * found.
   */
  private List<MethodCompletionBean> getTopRelvantCompletions(
      Project project,
      Completions<MethodCompletionBean> completions,
      Set<PsiType> expectedTypes,
      Optional<PsiType> targetGenericType,
      Optional<PsiType> castType) {
    if (expectedTypes.isEmpty()) {
      return completions.getCompletions().stream().limit(5).collect(Collectors.toList());
    }
    final List<MethodCompletionBean> topRelevantCompletions =
        completions
            .getCompletions()
            .stream()
            .filter(
                methodCompletionBean -> {
                  // A bean with no resolvable return type fails the type checks. It can still pass
                  // through the java.lang.Object branch, which compares the fully qualified name
                  // string instead.
                  Optional<PsiType> methodReturnType = methodCompletionBean.getReturnType(project);
                  return methodReturnType.isPresent()
                          && expectedTypes.stream()
                              .anyMatch(
                                  expectedType -> {
                                    boolean result;
                                    try {
                                      // With a cast, the test is convertibility, which also allows
                                      // a downcast. An Object-returning method under "(Integer)
                                      // x.<caret>" is kept. Without a cast, plain assignability to
                                      // the expected type is required.
                                      result =
                                          castType.isPresent()
                                              ? castType
                                                  .get()
                                                  .isConvertibleFrom(methodReturnType.get())
                                              : expectedType.isAssignableFrom(methodReturnType.get());
                                    } catch (PsiInvalidElementAccessException e) {
                                      // A stale PSI type counts as no match for this expected type
                                      // rather than failing the request. The message records all
                                      // three types for diagnosis.
                                      String errorMessage =
                                          new StringBuilder(
                                                  "Error checking method return type conversion. castType = ")
                                              .append(castType.isPresent() ? castType.get().getCanonicalText() : "null")
                                              .append(", methodReturnType = ")
                                              .append(
                                                  methodReturnType.isPresent()
                                                      ? methodReturnType.get().getCanonicalText()
                                                      : "null")
                                              .append(", expectedType = ")
                                              .append(expectedType.getCanonicalText())
                                              .toString();
                                      ObrolinUtils.LOG.warn(errorMessage, new RuntimeException(errorMessage, e));
                                      result = false;
                                    }

                                    // Retries through the boxed and then the unboxed name. A
                                    // method returning "int" against an expected Integer fails the
                                    // first check, but its boxed name "java.lang.Integer" is
                                    // assignable, so it passes.
                                    if (!result) {
                                      String methodReturnTypeFullyQualifiedName =
                                          methodCompletionBean.getReturnTypeFullyQualifiedClassName();
                                      String boxedReturnTypeFullyQualifiedName =
                                          PsiTypesUtil.boxIfPossible(methodReturnTypeFullyQualifiedName);
                                      if (boxedReturnTypeFullyQualifiedName != null) {
                                        PsiType boxedPsiType =
                                            JavaPsiFacade.getElementFactory(project)
                                                .createTypeByFQClassName(boxedReturnTypeFullyQualifiedName);
                                        result =
                                            boxedPsiType != null
                                                && expectedType.isAssignableFrom(boxedPsiType);
                                      }
                                      if (!result) {
                                        String unboxedReturnTypeFullyQualifiedName =
                                            PsiTypesUtil.unboxIfPossible(methodReturnTypeFullyQualifiedName);
                                        if (unboxedReturnTypeFullyQualifiedName != null) {
                                          PsiType unboxedPsiType =
                                              JavaPsiFacade.getElementFactory(project)
                                                  .createTypeByFQClassName(unboxedReturnTypeFullyQualifiedName);
                                          result =
                                              unboxedPsiType != null
                                                  && expectedType.isAssignableFrom(unboxedPsiType);
                                        }
                                      }
                                    }
                                    return result;
                                  })
                          || (targetGenericType.isPresent()
                              && "java.lang.Object"
                                  .equals(methodCompletionBean.getReturnTypeFullyQualifiedClassName()));
                })
            .limit(5)
            .collect(Collectors.toList());

    return topRelevantCompletions;
  }

  /**
   * Builds the lookup table used while matching other contributors' elements. If two beans share a
   * name and parameters, the later one overwrites the earlier.
   */
  private Map<MethodSignature, Pair<Double, Icon>> getRelevantMetohdsMap(
      Project project, List<MethodCompletionBean> methodCompletionBeans) {
    Map<MethodSignature, Pair<Double, Icon>> relevantMethods =
        new HashMap<>(methodCompletionBeans.size());
    // The private icon is loaded lazily, at most once per call, and reused for every private
    // method.
    Icon privateIcon = null;
    for (MethodCompletionBean methodCompletionBean : methodCompletionBeans) {
      Icon icon;
      if (methodCompletionBean.isPrivate()) {
        if (privateIcon == null) {
          privateIcon = ObrolinIcons.getPrivateIcon();
        }
        icon = privateIcon;
      } else {
        icon = ObrolinIcons.OBROLIN_BLUE;
      }
      String[] methodParameters = methodCompletionBean.getParameters();
      // The return type is stored only for toString. It plays no part in the map lookup, which
      // uses name and parameters.
      relevantMethods.put(
          new MethodSignature(
              methodCompletionBean.getMethodName(),
              methodParameters,
              methodCompletionBean.getReturnType(project).orElse(null)),
          new Pair<>(methodCompletionBean.getWeightedScore(), icon));
    }
    return relevantMethods;
  }

  /**
   * Blocks up to MAX_WAITING_TIME for the backend. A timeout is reported with the trigger element
   * and cache-hit flag and turns into an empty Optional. Completions returned in time, including a
   * null value, pass straight through ofNullable.
   */
  private Optional<Completions<MethodCompletionBean>> getMethodCompletions(
      QueryEventBuilder qeb, String triggeredElementStr) {
    Completions<MethodCompletionBean> completions;
    try {
      completions = methodCompletionsFetcher.getCompletions(qeb, MAX_WAITING_TIME);
    } catch (QueryTimeoutException e) {
      CompletionEvents.gotTimeout(
          ProviderKind.METHOD,
          "Menu",
          qeb == null ? null : qeb.getPayload(),
          triggeredElementStr,
          MAX_WAITING_TIME,
          e.isCacheHit());
      completions = null;
    }

    return Optional.ofNullable(completions);
  }

  /**
   * Callback for each element produced by a remaining contributor. Matched, non-deprecated methods
   * are passed on immediately. Every other element, including those with no PSI element, goes to
   * notObrolinSuggestions, and elements that are themselves null are skipped.
   */
  private void processLookupElement(
      @NotNull CompletionParameters parameters,
      @NotNull CompletionResultSet result,
      QueryEventBuilder qeb,
      List<MethodCompletionBean> finalMethodCompletionBeans,
      Map<MethodSignature, Pair<Double, Icon>> finalSuggestedMethods,
      boolean[] obrolinSuggestionFound,
      CompletionResult completionResult,
      boolean returnTypeUsed,
      final List<LookupElement> notObrolinSuggestions) {
    try {
      LookupElement lookupElement = completionResult.getLookupElement();
      if (lookupElement != null) {
        PsiElement psiElement = lookupElement.getPsiElement();
        // Every PsiMethod element gets the prefetch insert handler, whether or not Obrolin knows
        // it. The wrapped element is also what ends up in notObrolinSuggestions.
        if (psiElement instanceof PsiMethod) {
          lookupElement =
              LookupElementDecorator.withInsertHandler(
                  lookupElement, methodSuggestionInsertHandler);
          // Keeps completionResult in step with the wrapped element, so passResult in either
          // branch, including the error path, forwards the element that carries the insert
          // handler.
          completionResult = completionResult.withLookupElement(lookupElement);
          PsiMethod psiMethod = (PsiMethod) psiElement;
          // Deprecated methods are never matched against Obrolin data or given a search query.
          if (!psiMethod.isDeprecated()) {
            // Parameters are normalised the same way the backend's parameter strings are keyed, so
            // a PSI method can be found in finalSuggestedMethods.
            MethodSignature methodSignature = new MethodSignature(psiMethod);
            // The query text is the queried class's qualified name, a dot and the method name. It
            // is attached as copyable user data whether or not the method turns out to match.
            Optional<String> searchQuery =
                CompletionUtils.getSearchQuery(
                    qeb.getPayload().getQualifiedClassName() + "." + methodSignature.name, true);
            if (searchQuery.isPresent()) {
              lookupElement.putCopyableUserData(
                  ObrolinLookupElement.OBROLIN_SEARCH_QUERY, searchQuery.get());
            }

            final Pair<Double, Icon> obrolinCompletionData =
                finalSuggestedMethods.get(methodSignature);
            if (obrolinCompletionData != null) {
              processObrolinLookupElement(
                  parameters,
                  result,
                  qeb,
                  finalMethodCompletionBeans,
                  obrolinSuggestionFound,
                  completionResult,
                  returnTypeUsed,
                  lookupElement,
                  psiElement,
                  obrolinCompletionData);
              result.passResult(completionResult);
              return;
            }
          }
        }
        notObrolinSuggestions.add(lookupElement);
      }
    } catch (RuntimeException re) {
      // On failure the element is still passed on, so a bug here never drops another contributor's
      // suggestion from the menu.
      StringBuilder sb =
          new StringBuilder("Failed to handle method lookup element: ").append(completionResult);
      if (qeb != null) {
        QueryPayload payload = qeb.getPayload();
        if (payload != null) {
          InvocationContext invocationContext = payload.getContext();
          sb.append(". variables = ")
              .append(invocationContext.getVariables())
              .append(", fields = ")
              .append(invocationContext.getFields());
        }
      }
      ObrolinUtils.LOG.warn(sb.toString(), re);
      result.passResult(completionResult);
    }
  }

  /**
   * Decorates one matched method element. Only on the first match of the request does it also
   * record the menu-opened event, re-register the lookup listener and add the advertisement.
   */
  private void processObrolinLookupElement(
      @NotNull CompletionParameters parameters,
      @NotNull CompletionResultSet result,
      QueryEventBuilder qeb,
      List<MethodCompletionBean> finalMethodCompletionBeans,
      boolean[] obrolinSuggestionFound,
      CompletionResult completionResult,
      boolean returnTypeUsed,
      LookupElement lookupElement,
      PsiElement psiElement,
      Pair<Double, Icon> obrolinCompletionData) {
    double priority = obrolinCompletionData.getFirst();
    String psiElementString = psiElement.toString();
    if (!obrolinSuggestionFound[0]) {
      obrolinSuggestionFound[0] = true;
      CompletionEvents.AnonymousEventData eventData =
          new CompletionEvents.AnonymousEventData(
                  ProviderKind.METHOD, qeb.getPayload(), finalMethodCompletionBeans)
              .withTriggeredElement(psiElementString)
              .withCustomMenu(false)
              .withReturnTypeUsed(returnTypeUsed);
      // The second argument tells whether the user had already typed a prefix when the menu
      // opened.
      CompletionEvents.menuOpened(eventData, !result.getPrefixMatcher().getPrefix().isEmpty());

      // The previous listener is removed first, so at most one listener from this contributor is
      // attached to the active lookup at a time.
      LookupEx activeLookup = LookupManager.getActiveLookup(parameters.getEditor());
      if (activeLookup != null) {
        if (currentListener != null) {
          activeLookup.removeLookupListener(currentListener);
        }
        currentListener = new CompletionsLookupListener(eventData);
        activeLookup.addLookupListener(currentListener);
      }
      result.addLookupAdvertisement("Super method completions by Obrolin");
    }

    // The final priority is the Obrolin weighted score plus any priority the element already
    // carries. It is only stored as user data here and is not applied to the lookup.
    if (lookupElement instanceof PrioritizedLookupElement) {
      // Adds any priority the element already has to the weighted score. A score of 0.8 on an
      // element with priority 2.0 gives 2.8.
      priority += ((PrioritizedLookupElement) lookupElement).getPriority();
    }
    // as() looks through decorators, so the icon is set on the mutable element inside them if one
    // exists. Otherwise the icon is skipped.
    MutableLookupElement mutableLookupElement =
        lookupElement.as(ClassConditionKey.create(MutableLookupElement.class));
    if (mutableLookupElement != null) {
      mutableLookupElement.setIcon(obrolinCompletionData.getSecond());
    }

    // The summed priority is stored as copyable user data under the priority key, for code that
    // reads that key.
    lookupElement.putCopyableUserData(
        ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, priority);
  }

  /**
   * True for non-primitive types whose canonical text has no dot, such as a type variable "T" or
   * "T[]". It is false for "java.lang.String" and for primitives like "int".
   */
  private static boolean isGenericType(PsiType type) {
    return !PsiUtils.isPrimitiveType(type) && !type.getCanonicalText().contains(".");
  }

  /**
   * Produces the trigger text reported with timeout events. When the position text ends with the
   * dummy identifier, it uses the parent's text, or the position's own text if there is no parent.
   */
  private String getTriggeredElementString(PsiElement elementAtPosition) {
    String triggeredElementStr;
    if (elementAtPosition
        .toString()
        .endsWith(
            "IntellijIdeaRulezzz ")) { // position is the completion dummy identifier; use its parent
      PsiElement positionParent = elementAtPosition.getParent();
      if (positionParent != null) {
        triggeredElementStr = positionParent.toString();
      } else {
        triggeredElementStr = elementAtPosition.toString();
      }
    } else {
      triggeredElementStr = elementAtPosition.toString();
    }
    return triggeredElementStr;
  }

  /**
   * Wraps each method element's insertion. After a non-void call is chosen, it asks the fetcher,
   * in the background, for suggestions on the returned type. The wrapped element's own insertion
   * always runs afterwards in the finally block.
   */
  private static class MethodSuggestionInsertHandler
      implements InsertHandler<LookupElementDecorator<LookupElement>> {
    private final MethodCompletion methodCompletionsFetcher;

    public MethodSuggestionInsertHandler(MethodCompletion methodCompletionsFetcher) {
      this.methodCompletionsFetcher = methodCompletionsFetcher;
    }

    @Override
    public void handleInsert(
        InsertionContext context, LookupElementDecorator<LookupElement> item) {
      try {
        // Only elements that are JavaMethodCallElement underneath the decorators have a return
        // type to prefetch for. Any other element only gets the delegate's insertion.
        JavaMethodCallElement delegate =
            item.as(ClassConditionKey.create(JavaMethodCallElement.class));
        if (delegate != null) {
          PsiType returnType = delegate.getType();
          // Void calls and calls of unknown type have nothing to chain a "." onto, so no prefetch
          // is started.
          if (returnType != null && returnType != PsiType.VOID) {
            PsiElement elementAtCaret = item.getPsiElement();
            String elmentAtCaretStr = elementAtCaret.toString();
            // PsiUtils.eraseGenerics is applied to both the presentable text and the canonical
            // text. This gives the short and the fully qualified class names for the query.
            String elementClassName = PsiUtils.eraseGenerics(returnType.getPresentableText());
            String elementFullyQualifiedClassName =
                PsiUtils.eraseGenerics(returnType.getCanonicalText());
            if (elementAtCaret != null) {
              // Runs off the insertion thread so inserting the call never waits on the query. The
              // builder is created inside a read action because it reads PSI from a pooled thread.
              ApplicationManager.getApplication()
                  .executeOnPooledThread(
                      () -> {
                        try {
                          QueryEventBuilder qeb =
                              ApplicationManager.getApplication()
                                  .runReadAction(
                                      (Computable<QueryEventBuilder>)
                                          () ->
                                              methodCompletionsFetcher.getQueryEventBuilder(
                                                  elementAtCaret, true));
                          if (qeb != null) {
                            // Points the query at the returned type instead of the type the
                            // builder derived, so the prefetch concerns methods of the call's
                            // result.
                            qeb.withClass(elementClassName);
                            qeb.withFullyQualifiedClass(elementFullyQualifiedClassName);
                            methodCompletionsFetcher.executePrefetchQuery(
                                qeb, elmentAtCaretStr, System.currentTimeMillis());
                          }
                        } catch (RuntimeException re) {
                          ObrolinUtils.LOG.warn(
                              "Error executing prefetch query in method completion insert handler.",
                              re);
                        }
                      });
            }
          }
        }
      } catch (RuntimeException re) {
        ObrolinUtils.LOG.warn("Error in method completion insert handler.", re);
      } finally {
        // Runs the wrapped element's own insertion whether or not the prefetch setup threw.
        // Without it the chosen method text would never be inserted.
        if (item.getDelegate() != null) {
          item.getDelegate().handleInsert(context);
        } else {
          ObrolinUtils.LOG.warn(
              "Failed delegating method completion insertion handling. Delegate is null.");
        }
      }
    }
  }

  /**
   * The key linking PSI methods to backend beans. Equality and hashing use the name and parameter
   * strings only, and returnType appears only in toString.
   */
  private static class MethodSignature {
    private final String name;
    private final String[] parameters;
    private final PsiType returnType;

    /**
     * Converts each parameter type to a string. A type variable becomes "java.lang.Object", or
     * "java.lang.Object[]" if it has any array dimension, so T[][] also gives one pair of
     * brackets. Varargs become arrays, so "String..." gives "java.lang.String[]". The generic
     * check runs first, so "T..." also yields "java.lang.Object[]".
     */
    public MethodSignature(PsiMethod psiMethod) {
      this(
          psiMethod.getName(),
          Arrays.stream(psiMethod.getParameterList().getParameters())
              .map(
                  psiParameter -> {
                    PsiType psiType = psiParameter.getType();
                    if (isGenericType(psiType)) {
                      return "java.lang.Object" + (psiType.getArrayDimensions() > 0 ? "[]" : "");
                    } else if (psiType instanceof PsiEllipsisType) {
                      return ((PsiEllipsisType) psiType).toArrayType().getCanonicalText();
                    } else {
                      return psiType.getCanonicalText();
                    }
                  })
              .toArray(String[]::new),
          psiMethod.getReturnType());
    }

    public MethodSignature(String name, String[] parameters, PsiType returnType) {
      this.name = name;
      this.parameters = parameters;
      this.returnType = returnType;
    }

    /**
     * Two signatures that differ only in return type are equal. This matches how Java itself tells
     * overloads apart.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MethodSignature that = (MethodSignature) o;

      if (!name.equals(that.name)) return false;
      return Arrays.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, so equal signatures always hash alike in the HashMap.
      int result = name.hashCode();
      result = 31 * result + Arrays.hashCode(parameters);
      return result;
    }

    @Override
    public String toString() {
      return "MethodSignature{"
          + "name='"
          + name
          + '\''
          + ", parameters="
          + Arrays.toString(parameters)
          + ", returnType='"
          + returnType
          + '\''
          + '}';
    }
  }

  /**
   * Marks a RuntimeException raised by another contributor, so fillCompletionVariants can rethrow
   * its cause unchanged.
   */
  private static class ExceptionInOtherContributor extends RuntimeException {

    public ExceptionInOtherContributor(Throwable cause) {
      super(cause);
    }
  }
}
