/*
 * Helpers for Java code completion: they turn partly typed dotted names into search queries, check
 * that a suggestion's classes and methods resolve in the file's classpath, pick free variable
 * names, rank and filter method suggestions, and decorate lookup items with a percentage tail and
 * an overlay icon. Two reflective handles are resolved once when the class loads, a layered-icon
 * factory and the non-public appendTailText method, and callers fall back to plain behavior when
 * they are unavailable. Ranking starts at the public getTopRelevantCompletions entry points. They
 * derive a cast type and expected types, wrap each bean in MethodCompletionBeanDelegator, filter
 * and sort by weighted score, and then keep beans whose return type fits, up to the limit.
 */
package com.obrolin.intellij.lean.assistant.utils;

import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.view.ObrolinColors;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.JavaCompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.impl.ElementPresentationUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.RowIcon;
import com.intellij.util.ObjectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionUtils {
  /**
   * Matches each literal "[]" pair; flatTypeQualifiedName counts the matches to get the array
   * depth.
   */
  private static final Pattern ARRAY_SUFFIX = Pattern.compile("\\[\\]");
  /**
   * Null when the method is absent or cannot be made accessible; every use checks for null and
   * falls back to the public appendTailText.
   */
  private static final Method appendTailTextMethod = getAppendTailTextMethod();
  /**
   * Never null: when reflection fails, getLayeredIconCreator returns a function that always yields
   * Optional.empty.
   */
  private static final BiFunction<Icon, PsiModifierListOwner, Optional<RowIcon>> layeredIconCreator = getLayeredIconCreator();

  /**
   * Picks the icon factory by IDE build. From 193 on it calls
   * IconManager.getInstance().createLayeredIcon(owner, icon, flags); older builds call the static
   * ElementPresentationUtil.createLayeredIcon(icon, owner, false). Any failure, during lookup or
   * on a single call, yields an empty Optional instead of an exception.
   */
  private static BiFunction<Icon, PsiModifierListOwner, Optional<RowIcon>> getLayeredIconCreator() {
    try {
      if (IDEUtils.isAtLeastVersion(193, 0, 0)) {
        Class<?> iconManagerClass = Class.forName("com.intellij.ui.IconManager");
        Method layeredIconCreatorMethod = iconManagerClass.getDeclaredMethod("createLayeredIcon", Iconable.class, Icon.class, int.class);
        Method getInstanceMethod = iconManagerClass.getDeclaredMethod("getInstance");
        // The IconManager instance is fetched once here and captured by the returned function.
        Object invoke = getInstanceMethod.invoke(null);
        return (icon, flags) -> {
          try {
            // The lambda parameter named flags is the PsiModifierListOwner; its presentation flags
            // are computed on each call. A result that is not a RowIcon fails the cast and also
            // ends in empty.
            return Optional.ofNullable((RowIcon) layeredIconCreatorMethod.invoke(invoke, flags, icon, ElementPresentationUtil.getFlags(flags, false)));
          } catch (Throwable throwable) {
            return Optional.empty();
          }
        };
      } else {
        Method createLayeredIconMethod = ElementPresentationUtil.class.getDeclaredMethod("createLayeredIcon", Icon.class, PsiModifierListOwner.class, boolean.class);
        return (icon, flags) -> {
          try {
            return Optional.ofNullable((RowIcon) createLayeredIconMethod.invoke(null, icon, flags, false));
          } catch (Throwable throwable) {
            return Optional.empty();
          }
        };
      }
    } catch (Throwable t) {
      return (icon, flags) -> Optional.empty();
    }
  }

  /**
   * Runs the computation under a read action and returns null while the IDE is indexing, when
   * index-backed PSI lookups are unavailable, so callers must handle null.
   */
  @Nullable
  public static QueryEventBuilder buildQuerySafely(@NotNull Project project, @NotNull Computable<QueryEventBuilder> queryComputation) {
    return IDEUtils.runReadAction("CompilationUtils.buildQuerySafely", () -> {
      if (DumbService.getInstance(project).isDumb()) {
        return null;
      }
      return queryComputation.compute();
    });
  }

  /**
   * Builds an '@'-separated query: the package before the first uppercase letter, then the class
   * with nested names joined by '$', and for method completion the member after the last dot.
   * Example: for "java.util.Map.Entry", uppercaseIndex is 10 and the last dot is at 13, so the
   * result is "java.util@Map$Entry", or "java.util@Map@Entry" when isMethodCompletion is true.
   */
  public static Optional<String> getSearchQuery(String query, boolean isMethodCompletion) {
    int uppercaseIndex = -1;
    for (int i = 0; i < query.length(); i++) {
      if (Character.isUpperCase(query.charAt(i))) {
        uppercaseIndex = i;
        break;
      }
    }
    Optional<String> searchQuery;
    // Index 0 (no package) and -1 (no uppercase letter) both take the else branch, which logs a
    // warning and returns empty.
    if (uppercaseIndex > 0) {
      // uppercaseIndex - 1 drops the dot that is expected to come right before the class name.
      String nextPackage = query.substring(0, uppercaseIndex - 1);
      StringBuilder searchQueryBuilder = new StringBuilder(nextPackage).append("@");
      int lastIndexOfDot = query.lastIndexOf(".");
      // When the last dot comes before the class name, the rest is one simple name and is appended
      // unchanged, e.g. "java.util.List" gives "java.util@List".
      if (lastIndexOfDot < uppercaseIndex) {
        searchQueryBuilder.append(query.substring(uppercaseIndex));
      } else if (isMethodCompletion) {
        String className = query.substring(uppercaseIndex, lastIndexOfDot).replace(".", "$");
        String methodName = query.substring(lastIndexOfDot + 1);
        searchQueryBuilder.append(className).append("@").append(methodName);
      } else {
        searchQueryBuilder.append(query.substring(uppercaseIndex).replace(".", "$"));
      }
      searchQuery = Optional.of(searchQueryBuilder.toString());
    } else {
      String message = new StringBuilder("Error creating search query for ").append(isMethodCompletion ? "method" : "new line").append(" completion: ").append(query).toString();
      ObrolinUtils.LOG.warn(message, new RuntimeException(message));
      searchQuery = Optional.empty();
    }
    return searchQuery;
  }

  public static boolean isInClassPath(@NotNull Project project, @NotNull PsiFile file, String fullyQualifiedClassName) {
    return isInClassPath(project, file, Collections.singletonList(fullyQualifiedClassName));
  }

  /**
   * Checks classes only; the empty method list makes the method pass succeed at once.
   */
  public static boolean isInClassPath(@NotNull Project project, @NotNull PsiFile file, @NotNull List<String> fullyQualifiedClassNames) {
    return isCoveredInClassPath(project, file, fullyQualifiedClassNames, Collections.emptyList());
  }

  /**
   * Gathers every type a local completion refers to. A primitive expression type is skipped
   * because there is no class to find, and the set removes duplicates.
   */
  private static Set<String> getCompletionRequiredClasses(LocalCompletion localCompletion) {
    Set<String> requiredTypes = new HashSet<>();
    if (!PsiUtils.isPrimitiveTypeSignature(localCompletion.getExpressionType())) {
      requiredTypes.add(localCompletion.getExpressionType());
    }
    requiredTypes.addAll(localCompletion.getUsedTypes());
    requiredTypes.addAll(localCompletion.getPrologTypes());
    return requiredTypes;
  }

  public static boolean isCoveredInClassPath(@NotNull Project project, @NotNull PsiFile file, @NotNull LocalCompletion localCompletion) {
    return isCoveredInClassPath(project, file, getCompletionRequiredClasses(localCompletion), localCompletion.getUsedMethodsSignatures());
  }

  /**
   * True only if every class name resolves in the file's resolve scope or is a primitive name, and
   * every used method exists on its owner with assignable parameters. The || short-circuits, so
   * the method pass is skipped once a class is missing. Empty inputs give true.
   */
  public static boolean isCoveredInClassPath(@NotNull Project project, @NotNull PsiFile file, @NotNull Collection<String> fullyQualifiedClassNames, @NotNull Collection<MethodSignature> usedMethods) {
    Map<String, PsiClass> foundClasses = new HashMap<>();
    JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
    GlobalSearchScope scope = file.getResolveScope();
    if (!fullyQualifiedClassNames.stream().allMatch(fullyQualifiedClassName -> {
      // Array suffixes are cut so "java.lang.String[]" is looked up as "java.lang.String".
      String className = removeBrackets(fullyQualifiedClassName);
      PsiClass psiClass = facade.findClass(className, scope);
      if (psiClass != null) {
        // Cached so the method pass below can reuse owners already resolved here.
        foundClasses.put(className, psiClass);
        return true;
      }
      return CommonPsiUtils.Java.isPrimitveTypeName(className);
    }) || !usedMethods.stream().allMatch(methodSignature -> {
      // The cache is keyed by the owner's name as given; on a miss the owner is resolved again
      // through findClass.
      PsiClass methodOwner = foundClasses.get(methodSignature.getTargetType().getFullyQualifiedName());
      if (methodOwner == null) {
        methodOwner = facade.findClass(methodSignature.getTargetType().getFullyQualifiedName(), scope);
      }
      if (methodOwner == null) {
        return false;
      }
      PsiMethod[] methods;
      // "<init>" in a signature denotes a constructor.
      if (methodSignature.getMethodName().equals("<init>")) {
        methods = methodOwner.getConstructors();
        // Interfaces and enums get no synthetic constructor. A class without a name is skipped
        // too, since the factory needs a name to build one.
        if (methods.length == 0 && !methodOwner.isInterface() && !methodOwner.isEnum() && methodOwner.getName() != null) {
          // A class without declared constructors has the implicit no-argument one.
          methods = new PsiMethod[]{JavaPsiFacade.getElementFactory(project).createConstructor(methodOwner.getName())};
        }
      } else {
        // The true flag also searches methods inherited from supertypes.
        methods = methodOwner.findMethodsByName(methodSignature.getMethodName(), true);
      }
      if ((methods.length > 0) && Arrays.stream(methods).anyMatch(method -> methodSignature.areAssignableParameters(method, project))) {
        return true;
      }
      return false;
    })) {
      return false;
    }
    return true;
  }

  /**
   * Cuts at the first '[', so "int[][]" gives "int"; null passes through unchanged.
   */
  private static String removeBrackets(String fullyQualifiedClassName) {
    if (fullyQualifiedClassName == null) {
      return null;
    }
    int firstIndexOfOpenBracket = fullyQualifiedClassName.indexOf('[');
    if (firstIndexOfOpenBracket < 0) {
      return fullyQualifiedClassName;
    }
    return fullyQualifiedClassName.substring(0, firstIndexOfOpenBracket);
  }

  /**
   * Splits an array type name into base name and depth, e.g. "java.lang.String[][]" gives
   * ("java.lang.String", 2).
   */
  public static Pair<String, Integer> flatTypeQualifiedName(@NotNull String fullQualifiedName) {
    int arrayCount = 0;
    Matcher arrayMatcher = ARRAY_SUFFIX.matcher(fullQualifiedName);
    while (arrayMatcher.find()) {
      arrayCount++;
    }
    return Pair.create(removeBrackets(fullQualifiedName), arrayCount);
  }

  /**
   * Looks up the non-public appendTailText(TextFragment) so that a whole fragment, colored ones
   * included, can be re-added to a tail.
   */
  private static Method getAppendTailTextMethod() {
    Method result;
    try {
      result = LookupElementPresentation.class.getDeclaredMethod("appendTailText", LookupElementPresentation.TextFragment.class);
      result.setAccessible(true);
    } catch (NoSuchMethodException | SecurityException e) {
      result = null;
    }

    return result;
  }

  /**
   * The short name is the segment after the last dot and before the first '[' or '<', so dots
   * inside generics are never reached. NameUtil's first suggestion becomes the base name. If that
   * base clashes with a class field or local variable, the smallest free numeric suffix from 1 up
   * is appended.
   */
  public static String getVariableNameFromClassName(String canonizedTypeName, InvocationContext invocationContext) {
    int firstIndex = 0, secondIndex = canonizedTypeName.length();
    boolean isArray = false;
    for (int i = 0; i < canonizedTypeName.length(); ++i) {
      switch (canonizedTypeName.charAt(i)) {
      case '.':
        firstIndex = i + 1;
        break;
      // Falls through to the '<' case on purpose: both end the short name, and '[' also marks the
      // type as an array for NameUtil.
      case '[':
        isArray = true;
      case '<':
        secondIndex = i;
        // Moving i to the end stops the loop after this pass.
        i = canonizedTypeName.length();
        break;
      }
    }
    String shortName = canonizedTypeName.substring(firstIndex, secondIndex);
    List<String> suggestedNames = NameUtil.getSuggestionsByName(shortName, "", "", false, true, isArray);
    StringBuilder varNameBuilder = new StringBuilder(suggestedNames.get(0));
    // Null lists from the context are skipped; field and variable identifiers merge into one set.
    Set<String> names = Stream.of(invocationContext.getClassFields(), invocationContext.getVariables())
        .filter(Objects::nonNull)
        .flatMap(list -> list.stream()
            .map(leanVar -> leanVar.identifier)
        )
        .collect(Collectors.toSet());
    // With base "s" taken, "s1" is tried, then "s2" and so on; the first free one is used.
    if (names.contains(varNameBuilder.toString())) {
      int i = 1;
      while (names.contains(varNameBuilder.toString() + i)) {
        ++i;
      }
      varNameBuilder.append(i);
    }
    return varNameBuilder.toString();
  }

  /**
   * Returns icon unchanged when visibility icons are off in the registry (on when the key is
   * missing), when no layered icon can be built, or on any error. Otherwise overlayIcon replaces
   * index 1 of the built RowIcon.
   */
  public static Icon buildSpecialCompletionIcon(Icon icon, Icon overlayIcon, PsiModifierListOwner psiModifierListOwner) {
    if (Registry.is("ide.completion.show.visibility.icon", true)) {
      try {
        Optional<RowIcon> layeredIcon = layeredIconCreator.apply(icon, psiModifierListOwner);
        if (!layeredIcon.isPresent()) {
          return icon;
        }
        layeredIcon.get().setIcon(overlayIcon, 1);
        return layeredIcon.get();
      } catch (Throwable t) {
        return icon;
      }
    }
    return icon;
  }

  /**
   * Entry point for a completion request: the cast type at the caret decides the expected types,
   * then ranking keeps only beans whose static flag matches isStatic.
   */
  public static List<MethodCompletionBean> getTopRelevantCompletions(CompletionParameters parameters,
      String methodReturnType, List<MethodCompletionBean> beans, boolean isStatic, int limit) {
    Optional<PsiType> castType = getCastType(parameters.getPosition());
    Set<PsiType> expectedTypes = getExpectedTypes(parameters, castType);
    return getTopRelevantCompletions(parameters.getEditor(), parameters.getPosition(), expectedTypes,
        methodReturnType, beans, isStatic, limit);
  }

  /**
   * The inline variant also requires each wrapped bean to report isValidAsInline.
   */
  public static List<MethodCompletionBean> getTopRelevantInlineCompletions(Editor editor,
      PsiElement element, Set<PsiType> expectedTypes, String methodReturnType, List<MethodCompletionBean> beans,
      boolean isStatic, int limit) {
    return getTopRelevantCompletions(editor, element, expectedTypes, methodReturnType, beans, limit,
        beanDele -> (beanDele.getMethodSignature().isStaticMethod() == isStatic) && beanDele.isValidAsInline());
  }

  private static List<MethodCompletionBean> getTopRelevantCompletions(Editor editor, PsiElement element,
      Set<PsiType> expectedTypes, String methodReturnType, List<MethodCompletionBean> beans, boolean isStatic,
      int limit) {
    return getTopRelevantCompletions(editor, element, expectedTypes, methodReturnType, beans, limit,
        beanDele -> beanDele.getMethodSignature().isStaticMethod() == isStatic);
  }

  /**
   * Wraps each bean in a delegator scored against the cast and expected types, drops those failing
   * filter, and sorts by score with the highest first, since compareTo is descending. Return-type
   * filtering and the limit follow. The returned list holds the delegators, not the original
   * beans.
   */
  public static List<MethodCompletionBean> getTopRelevantCompletions(Editor editor, PsiElement element,
      Set<PsiType> expectedTypes, @Nullable String methodReturnType, List<MethodCompletionBean> beans, int limit,
      Predicate<MethodCompletionBeanDelegator> filter) {
    Optional<PsiType> castType = getCastType(element);
    // Any expected type switches the delegators to return-type-aware scores.
    boolean isReturnTypeUsed = expectedTypes.size() > 0;
    Optional<PsiType> methodType = getRelevantGenericType(editor.getProject(), element, methodReturnType, expectedTypes);
    List<MethodCompletionBean> beansDelegators = beans.stream()
        .map(bean -> new MethodCompletionBeanDelegator(bean, isReturnTypeUsed, castType, expectedTypes))
        .filter(filter)
        .sorted()
        .collect(Collectors.toList());
    return getTopRelevantCompletions(editor.getProject(), beansDelegators, expectedTypes,
        methodType, castType, limit);
  }

  /**
   * Returns the type only when the element's parent is exactly the operand of the nearest
   * enclosing cast, as with the identifier in (String) foo. In (String) bar(foo), the parent of
   * foo is an argument, so the cast is ignored.
   */
  public static Optional<PsiType> getCastType(PsiElement element) {
    PsiElement regionParent = element.getParent();
    PsiTypeCastExpression cast = PsiTreeUtil.getParentOfType(element, PsiTypeCastExpression.class);
    if (cast != null) {
      PsiExpression castOperand = cast.getOperand();
      if (Objects.equals(castOperand, regionParent)) {
        return Optional.ofNullable(cast.getType());
      }
    }
    return Optional.empty();
  }

  /**
   * A cast type takes precedence over the IDE's expected types; a null from JavaCompletionUtil
   * becomes an empty set.
   */
  public static Set<PsiType> getExpectedTypes(CompletionParameters parameters, Optional<PsiType> castType) {
    return castType.map(Collections::singleton)
        .orElseGet(() -> Optional.ofNullable(JavaCompletionUtil.getExpectedTypes(parameters))
            .orElseGet(Collections::emptySet));
  }

  /**
   * Parses methodReturnType in the context of contextElement. The result is kept only when
   * expected types exist, the text has no comma and its canonical form has no '<', and some
   * expected type's deepest component type is assignable from the parsed type's. So "String"
   * passes against an expected String[].
   */
  public static Optional<PsiType> getRelevantGenericType(Project project, PsiElement contextElement,
      @Nullable String methodReturnType, Set<PsiType> expectedTypes) {
    Optional<PsiType> genericMethodType;
    if (!expectedTypes.isEmpty() && (methodReturnType != null) && !methodReturnType.contains(",")) { // checking for multiple generics
      genericMethodType = Optional.ofNullable(JavaPsiFacade.getElementFactory(project)
          .createTypeFromText(methodReturnType, contextElement))
          .filter(typeToFilter -> !typeToFilter.getCanonicalText().contains("<")) // checking for inner generics
          .filter(typeToFilter -> expectedTypes.stream()
              .anyMatch(expectedType -> expectedType.getDeepComponentType().isAssignableFrom(typeToFilter.getDeepComponentType())));
    } else {
      genericMethodType = Optional.empty();
    }
    return genericMethodType;
  }

  /**
   * With no expected types, the first limit beans are returned in order. Otherwise a bean stays if
   * its return type fits some expected type or the cast type, directly, as a known return type, or
   * after boxing or unboxing. An Object-returning bean can also stay under the generic rule below.
   * The limit is applied after filtering.
   */
  private static List<MethodCompletionBean> getTopRelevantCompletions(Project project,
      List<MethodCompletionBean> beans, Set<PsiType> expectedTypes, Optional<PsiType> genericType,
      Optional<PsiType> castType, int limit) {
    if (expectedTypes.isEmpty()) {
      return beans.stream().limit(limit).collect(Collectors.toList());
    }

    // Computed once for the Object-returning generic case below.
    Set<Integer> arrayDimensions = expectedTypes.stream().map(PsiType::getArrayDimensions).collect(Collectors.toSet());
    return beans.stream()
        .filter(bean -> {
          MethodSignature methodSignature = bean.getMethodSignature();
          PsiType returnType = CommonPsiUtils.Java.getPsiTypeFromType(project, methodSignature.getReturnType());
          if (!expectedTypes.stream()
              .anyMatch(expectedType -> {
                boolean result;
                try {
                  // With a cast, the test is convertibility to the cast type, so each expected
                  // type gives the same answer; without one it is assignability to expectedType.
                  // In both cases a bean whose data lists the type as a known return type also
                  // passes.
                  result = castType.isPresent() ? castType.get().isConvertibleFrom(returnType) || bean.isKnownAsReturnType(castType.get().getCanonicalText()) : expectedType.isAssignableFrom(returnType) || bean.isKnownAsReturnType(expectedType.getCanonicalText());
                } catch (PsiInvalidElementAccessException e) {
                  String message = new StringBuilder("Error checking method return type conversion. castType = ").append(castType.isPresent() ? castType.get().getCanonicalText() : "null").append(", methodReturnType = ").append(returnType.getCanonicalText()).append(", expectedType = ").append(expectedType.getCanonicalText()).toString();
                  ObrolinUtils.LOG.warn(message, new RuntimeException(message, e));
                  result = false;
                }
                // Only non-array return types get this retry: the boxed name is tried first, then
                // the unboxed name, each checked for assignability to expectedType.
                if (!result && (methodSignature.getReturnType().getArrayDimensions() == 0)) {
                  String unboxedType = methodSignature.getReturnType().getFullyQualifiedName();
                  String unboxedTypeName = PsiTypesUtil.boxIfPossible(unboxedType);
                  if (unboxedTypeName != null) {
                    PsiClassType unboxedPsiClassType = JavaPsiFacade.getElementFactory(project).createTypeByFQClassName(unboxedTypeName);
                    result = (unboxedPsiClassType != null) ? expectedType.isAssignableFrom(unboxedPsiClassType) : false;
                  }
                  if (!result) {
                    unboxedTypeName = PsiTypesUtil.unboxIfPossible(unboxedType);
                    if (unboxedTypeName != null) {
                      PsiClassType unboxedPsiClassType = JavaPsiFacade.getElementFactory(project).createTypeByFQClassName(unboxedTypeName);
                      result = (unboxedPsiClassType != null) ? expectedType.isAssignableFrom(unboxedPsiClassType) : false;
                    }
                  }
                }
                return result;
              })) {
            // A bean that failed every expected type survives only if a generic type is known, the
            // method returns java.lang.Object, and the return's array depth plus the generic's
            // depth equals some expected type's depth. Example: expected String[], generic String
            // (0) and return Object[] (1) give 1 + 0 = 1, which matches.
            if (!genericType.isPresent() || !"java.lang.Object".equals(methodSignature.getReturnType().getFullyQualifiedName()) || !arrayDimensions.contains(methodSignature.getReturnType().getArrayDimensions() + genericType.get().getArrayDimensions())) {
              return false;
            }
          }
          return true;
        })
        .limit(limit)
        .collect(Collectors.toList());
  }

  /**
   * Does nothing unless recommenders UI removal is on. Otherwise it rebuilds the tail without
   * fragments that have null text or contain '%'. Colored fragments are re-added whole via
   * reflection when possible, italic ones as italic and others as plain text. All layers of a
   * layered icon except layer 0 are then disabled.
   */
  private static void handleRecommendersPresentation(LookupElementPresentation presentation) {
    if (!ObrolinUtils.shouldRemoveRecommendersUI()) {
      return;
    }
    // Fragments are read before clearTail so they can be appended back.
    List<LookupElementPresentation.TextFragment> tailFragments = presentation.getTailFragments();
    presentation.clearTail();
    tailFragments.stream()
        .filter(tailFragment -> {
          if (tailFragment.text == null) {
            return false;
          } else if (!tailFragment.text.contains("%")) {
            return true;
          }
          return false;
        })
        .forEach(tailFragment -> {
          // If the reflective call fails, the fragment is appended as plain text and its color is
          // lost.
          if ((tailFragment.getForegroundColor() != null) && (CompletionUtils.appendTailTextMethod != null)) {
            try {
              CompletionUtils.appendTailTextMethod.invoke(presentation, tailFragment);
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
              presentation.appendTailText(tailFragment.text, tailFragment.isGrayed());
            }
          } else if (tailFragment.isItalic()) {
            presentation.appendTailTextItalic(tailFragment.text, tailFragment.isGrayed());
          } else {
            presentation.appendTailText(tailFragment.text, tailFragment.isGrayed());
          }
        });

    LayeredIcon layeredIcon = ObjectUtils.tryCast(presentation.getIcon(), LayeredIcon.class);
    // Layer 0, the base icon, stays enabled; only overlays from 1 up are hidden.
    if ((layeredIcon != null) && (layeredIcon.getIconCount() > 1)) {
      for (int i = 1; i < layeredIcon.getIconCount(); ++i) {
        layeredIcon.setLayerEnabled(i, false);
      }
    }
  }

  /**
   * Wraps an element so its tail ends with the percentage, truncated toward zero: 87.9 becomes "
   * 87%". Rendering lets the wrapped element draw first, then strips other '%' tails if that is
   * configured, then appends the percentage.
   */
  @NotNull
  public static LookupElement withCompletionPercentageText(LookupElement lookupElement, float completionPercentage) {
    String text = new StringBuilder(" ").append((int) completionPercentage).append("%").toString();
    return new LookupElementDecorator<LookupElement>(lookupElement) {
      @Override
      public void renderElement(LookupElementPresentation presentation) {
        super.renderElement(presentation);
        handleRecommendersPresentation(presentation);
        if (CompletionUtils.appendTailTextMethod == null) {
          presentation.appendTailText(text, true);
        } else { // Position lookup element's tail text after original tailtexts
          // Captured before setTailText replaces the tail, so these fragments can be put back
          // ahead of the percentage.
          List<LookupElementPresentation.TextFragment> tailFragments = presentation.getTailFragments();
          presentation.setTailText(text, ObrolinColors.LOOKUP_ELEMENT_TEXT_COLOR); // should always exist
          // setTailText serves only to obtain a colored fragment object for the percentage; it is
          // taken out here and appended last below.
          LookupElementPresentation.TextFragment obrolinPercentageTailText = presentation.getTailFragments().get(0);
          presentation.clearTail();
          try {
            for (LookupElementPresentation.TextFragment tailFragment : tailFragments) {
              CompletionUtils.appendTailTextMethod.invoke(presentation, tailFragment);
            }
            CompletionUtils.appendTailTextMethod.invoke(presentation, obrolinPercentageTailText);
          } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) { // Revert to original behavior
            tailFragments.stream().forEach(tailFragment -> presentation.appendTailText(tailFragment.text, tailFragment.isGrayed()));
            presentation.appendTailText(text, true);
          }
        }
      }
    };
  }

  /**
   * Works on the element's toString. When it ends with the completion dummy identifier, the
   * parent's toString is used instead (the element's own if there is no parent), and the dummy
   * identifier's length is cut off its end.
   */
  public static String getTriggeredElementString(PsiElement element) {
    String triggeredElementString;
    if (element.toString().endsWith(CompletionUtil.DUMMY_IDENTIFIER_TRIMMED)) { // strip the completion dummy identifier
      PsiElement parent = element.getParent();
      String triggeredElementString2;
      if (parent != null) {
        triggeredElementString2 = parent.toString();
      } else {
        triggeredElementString2 = element.toString();
      }
      triggeredElementString = triggeredElementString2.substring(0, triggeredElementString2.length() - CompletionUtil.DUMMY_IDENTIFIER_TRIMMED.length());
    } else {
      triggeredElementString = element.toString();
    }
    return triggeredElementString;
  }

  public static String getElementText(PsiElement element) { // text up to the completion dummy identifier, if present
    String elementText;
    // Keeps the text before the last occurrence, so "foo" followed by the dummy identifier gives
    // "foo".
    int dummyIdentifierIndex = element.getText().lastIndexOf(CompletionUtil.DUMMY_IDENTIFIER_TRIMMED);
    if (dummyIdentifierIndex >= 0) {
      elementText = element.getText().substring(0, dummyIdentifierIndex);
    } else {
      elementText = element.getText();
    }
    return elementText;
  }

  /**
   * The condition check runs first, so an element with a condition maps to CONDITION even if it is
   * also a call; anything unmatched maps to ASSIGNMENT.
   */
  @NotNull
  public static ProviderKind getProviderKind(@NotNull PsiElement element) {
    ProviderKind providerKind = ProviderKind.ASSIGNMENT;
    if (PsiUtils.isElementWithCondition(element)) {
      providerKind = ProviderKind.CONDITION;
    } else if (element instanceof PsiCallExpression) {
      providerKind = ProviderKind.METHOD_PARAMETER;
    } else if (element instanceof PsiReturnStatement) {
      providerKind = ProviderKind.RETURN;
    }
    return providerKind;
  }

  /**
   * Wraps a bean for ranking. Scores are computed against the cast and expected types captured at
   * construction, and instances sort in descending score order.
   */
  public static class MethodCompletionBeanDelegator extends MethodCompletionBean implements Comparable<Object> {
    private final MethodCompletionBean delegate;
    private final boolean returnTypeUsed;
    private final Optional<PsiType> castType;
    private final Set<PsiType> expectedTypes;

    /**
     * No cast and no expected types; if returnTypeUsed is true, scoring then falls back to
     * getWeightedScoreForReturnType(null).
     */
    public MethodCompletionBeanDelegator(MethodCompletionBean methodCompletionBean, boolean returnTypeUsed) {
      this(methodCompletionBean, returnTypeUsed, Optional.empty(), Collections.emptySet());
    }

    public MethodCompletionBeanDelegator(MethodCompletionBean methodCompletionBean, boolean returnTypeUsed, Optional<PsiType> castType, Set<PsiType> expectedTypes) {
      this.delegate = methodCompletionBean;
      this.returnTypeUsed = returnTypeUsed;
      this.castType = castType;
      this.expectedTypes = expectedTypes;
    }

    /**
     * Each score accessor recomputes through innerGetWeightedScore; no score is cached.
     */
    @Override
    public double getWeightedScore() {
      return this.innerGetWeightedScore().getScore();
    }

    public boolean isValidAsInline() {
      return this.innerGetWeightedScore().isValidAsInline();
    }

    public boolean isValidAsEmc() {
      return this.innerGetWeightedScore().isValidAsEmc();
    }

    public Float getWeightedScorePercentage() {
      return this.innerGetWeightedScore().getPercentage();
    }

    /**
     * Chooses the score source. If the return type is unused, the unused score is taken. Otherwise
     * the cast type wins when it is a known return type, then the first expected type in set
     * iteration order that is known, and finally the score for a null type.
     */
    private Score innerGetWeightedScore() {

      if (this.returnTypeUsed) {
        if (castType.isPresent() && this.delegate.isKnownAsReturnType(castType.get().getCanonicalText())) {
          return this.delegate.getWeightedScoreForReturnType(castType.get().getCanonicalText());
        }

        return expectedTypes.stream().filter(type -> delegate.isKnownAsReturnType(type.getCanonicalText()))
            .findFirst().map(type -> delegate.getWeightedScoreForReturnType(type.getCanonicalText()))
            .orElse(this.delegate.getWeightedScoreForReturnType(null));
      }
      return this.delegate.getWeightedScoreReturnTypeUnused();
    }

    @Override
    public boolean isKnownAsReturnType(String returnTypeString) {
      return this.delegate.isKnownAsReturnType(returnTypeString);
    }

    public MethodCompletionBean getDelegate() {
      return this.delegate;
    }

    @Override
    public boolean isPrivate() {
      return this.delegate.isPrivate();
    }

    @Override
    public MethodSignature getMethodSignature() {
      return this.delegate.getMethodSignature();
    }

    @Override
    public String toAnalyticString() {
      return this.delegate.toAnalyticString();
    }

    /**
     * Ordered by descending score, so sorted() puts the highest score first; ties give 0 and keep
     * input order, since sorted is stable on ordered streams. A non-delegator argument returns 1
     * without computing any score.
     */
    @Override
    public int compareTo(@NotNull Object o) {
      double otherWeight = 0;
      if (o instanceof MethodCompletionBeanDelegator) {
        otherWeight = ((MethodCompletionBeanDelegator) o).getWeightedScore();
      } else {
        return 1;
      }
      double thisWeight = getWeightedScore();

      if (otherWeight > thisWeight)
        return 1;
      if (otherWeight < thisWeight)
        return -1;
      return 0;
    }

  }
}
