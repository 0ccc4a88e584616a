/*
 * Adds Java completion items built from plain-text suggestions that a shared mediator returns,
 * shaped by where the caret sits. innerFillCompletionVariants first runs the remaining
 * contributors to collect Obrolin results already offered. It then asks the mediator for texts,
 * normalizes and de-duplicates them, and routes them by position type: annotation, new variable
 * name, assignment value or comment. Each branch filters the texts against PSI scope data and
 * builds lookup elements that carry an Obrolin priority and type as copyable user data, which
 * ObrolinPriorityWeigher reads for sorting. For field and local-variable names, declaration
 * completions from AssignmentCompletionHelper are added as well, even when the mediator gives
 * nothing or throws IOException.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.completion.ObrolinCompletionType;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.completion.local.assignment.AssignmentCompletionHelper;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.JavadocCompletionConfidence;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.SkipAutopopupInComments;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.ResolveState;
import com.intellij.psi.filters.classes.AnnotationTypeFilter;
import com.intellij.psi.scope.processor.VariablesProcessor;
import com.intellij.psi.scope.util.PsiScopesUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.util.ThreeState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.SourceVersion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.CompletionContextImpl;
import unnamed.TextualCompletionsFeatureFlag;

/**
 * Contributes textual completions for Java.
 */
public class JavaTextualCompletionContributor extends PerformanceCompletionContributor {

  /**
   * Upper bound on name suggestions returned by getNameCompletions; it is also why the priorities
   * assigned there stop at 10.
   */
  private static final int MAX_NEW_NAME_SUGGESTIONS = 3;
  /**
   * Upper bound on comment suggestions, applied after sorting by descending score, so the five
   * best-scored texts survive.
   */
  private static final int MAX_COMMENT_SUGGESTIONS = 5;
  /**
   * Read once per contributor instance; isValid checks it on every call, so turning the flag off
   * disables the contributor without re-creation.
   */
  private final TextualCompletionsFeatureFlag textualCompletionsFeatureFlag =
      FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
  /**
   * Used in getAnnotationCompletions to pick, from the other contributors' Obrolin results, only
   * those whose PSI element is an annotation class.
   */
  private final AnnotationTypeFilter annotationTypeFilter = new AnnotationTypeFilter();
  private final JavaCompletionsMediator mediator;
  /**
   * This and javadocCompletionConfidence are consulted together in shouldShowAllCompletions to
   * decide whether an auto-popup inside a comment should pass other contributors' results through.
   */
  private final SkipAutopopupInComments skipAutoPopupInComments = new SkipAutopopupInComments();
  private final JavadocCompletionConfidence javadocCompletionConfidence = new JavadocCompletionConfidence();

  public JavaTextualCompletionContributor() {
    this.mediator = JavaCompletionsMediator.INSTANCE;
  }

  /**
   * Gate for the contributor: false when the feature flag is off, otherwise whatever the position
   * type of a freshly built editor context reports as valid.
   */
  @Override
  public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    if (!this.textualCompletionsFeatureFlag.isOn()) {
      return false;
    }

    Editor editor = parameters.getEditor();
    char typedChar = getTypedChar(parameters, editor);

    return new ContributorJavaEditorContext(parameters.getOffset(), typedChar, editor,
        parameters.getPosition(), parameters.isAutoPopup()).getPositionType().isValidPosition();
  }

  @Override
  public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet originalResult) {

    Editor editor = parameters.getEditor();
    try {
      char typedChar = getTypedChar(parameters, editor);
      final ContributorJavaEditorContext editorContext =
          new ContributorJavaEditorContext(parameters.getOffset(), typedChar, editor,
              parameters.getPosition(), parameters.isAutoPopup());

      // Computed before the branch below because shouldShowAllCompletions needs it, and reused
      // later to route to comment completions.
      boolean isCommentCompletion = editorContext.getPositionType().isOfType(PositionType.Type.COMMENT);
      CompletionResultSet result;
      Set<CompletionResult> existingObrolinLookupElements;
      // Explicit invocation, or a popup not skipped by the rules below, passes through every
      // result of the remaining contributors. Otherwise a plain prefix matcher is used and only
      // Obrolin elements are forwarded. Either way, the collected Obrolin results are later used to
      // suppress duplicate textual suggestions.
      if (shouldShowAllCompletions(parameters, originalResult, typedChar, isCommentCompletion)) {
        result = originalResult;
        // The returned set holds the Obrolin results seen while passing all results through; it
        // feeds the duplicate checks below.
        existingObrolinLookupElements = runRemainingContributors(originalResult, parameters, true);
      } else {
        existingObrolinLookupElements = new HashSet<>();
        // Replaces the original matcher with a plain prefix matcher on the same prefix before the
        // other contributors run, so their Obrolin results are matched and forwarded under it.
        result = originalResult.withPrefixMatcher(new PlainPrefixMatcher(originalResult.getPrefixMatcher().getPrefix(), true));
        runRemainingContributors(result, parameters, (completionResult) -> {
          if (ObrolinLookupElementBase.isObrolinLookupElement(completionResult.getLookupElement())) {
            existingObrolinLookupElements.add(completionResult);
            result.passResult(completionResult);
          }
        });
      }

      // Can throw IOException, which lands in the catch below and falls back to declaration-only
      // completions.
      List<JavaTextualCompletion> supportedCompletions = this.mediator.complete(editorContext,
          new CompletionContextImpl(result));

      // With no textual suggestions, name positions can still receive declaration completions;
      // every other position ends here with nothing added by this contributor.
      if (supportedCompletions.isEmpty()) {
        handleOnlyDeclarationCompletions(parameters, result, editorContext);
        return;
      }

      // Seeded with the lookup strings already offered by Obrolin elements, so the filter below
      // drops texts that would duplicate them as well as repeated texts within the mediator list
      // (the first one in list order wins).
      Set<String> lookupStrings = new HashSet<>(
          existingObrolinLookupElements.stream().map(r -> r.getLookupElement().getLookupString()).collect(Collectors.toList()));
      List<JavaTextualCompletion> textualCompletions = supportedCompletions.stream().map((completion) -> {
        // Normalizes each text: trims it and turns every whitespace character into one space. For
        // example "int x =\n 5;" becomes "int x =  5;" (newline plus space gives two spaces) and
        // then "int x =  5" once the trailing semicolon is cut.
        String completionText = completion.getText().trim().replaceAll("\\s", " ");
        if (completionText.endsWith(";")) {
          completionText = completionText.substring(0, completionText.length() - 1);
        }
        // Keeps the original object when nothing changed; otherwise wraps the cleaned text with
        // the same weighted score.
        return completionText.equals(completion.getText()) ? completion :
            new JavaTextualCompletion(completionText, completion.getWeightedScore());
      }).filter((completion) -> lookupStrings.add(completion.getText())).collect(Collectors.toList());

      List<LookupElement> suggestions;
      CompletionResultSet completionResult;
      // Position types are checked in this order; a position matching none of them adds nothing
      // and returns.
      if (editorContext.getPositionType().isOfType(PositionType.Type.ANNOTATION)) {
        suggestions = getAnnotationCompletions(existingObrolinLookupElements, textualCompletions, parameters);
        CompletionResultSet annotationResult = JavaCompletionSorting.addJavaSorting(parameters, result);
        completionResult = annotationResult;
      } else if (editorContext.getPositionType().isOfType(PositionType.Type.NAME)) {
        // Name suggestions are ordered only by the Obrolin priority stored on each element, so 30,
        // 20, 10 from getNameCompletions control their order.
        CompletionSorter sorterWithPriority = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher(
                "obrolinPriorityWeigher"));

        PsiVariable newNameTarget = this.getNewNameTarget(parameters);
        ObrolinCompletionType newNameCompletionType = this.getNewNameCompletionType(newNameTarget);
        suggestions = getNewNameCompletions(textualCompletions, existingObrolinLookupElements, parameters,
            result.getPrefixMatcher(), newNameCompletionType);
        CompletionResultSet newNameResult = result.withRelevanceSorter(sorterWithPriority);
        // Declaration completions are added only for fields and local variables, not for
        // parameters or unrecognized targets.
        if (newNameCompletionType == ObrolinCompletionType.FIELD_NAME
                || newNameCompletionType == ObrolinCompletionType.LOCAL_VARIABLE_NAME) {
          this.addDeclarationCompletions(parameters, newNameResult, result.getPrefixMatcher(), suggestions, newNameTarget);
        }

        completionResult = newNameResult;
      } else if (editorContext.getPositionType().isOfType(PositionType.Type.ASSIGNMENT)) {
        // Assignment values are limited to names of in-scope variables whose type fits the
        // assigned variable.
        suggestions = this.getExistingNameCompletions(textualCompletions, existingObrolinLookupElements, parameters,
                result.getPrefixMatcher().getPrefix());
        completionResult = JavaCompletionSorting.addJavaSorting(parameters, result);
      } else if (isCommentCompletion) {
        suggestions = this.getCommentCompletions(result, textualCompletions, editorContext);
        CompletionSorter sorterWithPriority = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher(
                "obrolinPriorityWeigher"));
        completionResult = result.withRelevanceSorter(sorterWithPriority);
      } else {
        return;
      }

      // Each suggestion gets its lookup-string length as analytics data before it is added,
      // matching what registerLookupListener reports, e.g. "userName" is recorded as "8".
      if (!suggestions.isEmpty() && completionResult != null) {
        suggestions.forEach((suggestion) ->
                suggestion.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTIC_STRING,
                        String.valueOf(suggestion.getLookupString().length())));
        completionResult.addAllElements(suggestions);
        registerLookupListener(parameters, editor, suggestions);
      }
    } catch (IOException e) {
      // Rebuilds the editor context because the one from the try block is out of scope here; the
      // fallback writes to the original, unwrapped result set.
      char typedChar = getTypedChar(parameters, editor);
      handleOnlyDeclarationCompletions(parameters, originalResult, new ContributorJavaEditorContext(parameters.getOffset(), typedChar, editor,
          parameters.getPosition(), parameters.isAutoPopup()));
    } catch (Throwable e) {
      // Any other failure is reported through ObrolinUtils and the contributor simply adds nothing
      // more.
      ObrolinUtils.handleException(e, "Error adding textual completions.");
    }

  }

  /**
   * Builds at most five comment suggestions sorted by descending score, each with a percentage
   * label equal to score times 100 (0.42 shows as 42).
   */
  @NotNull
  private List<LookupElement> getCommentCompletions(@NotNull final CompletionResultSet completionResultSet,
                                                    final List<JavaTextualCompletion> textualCompletions, ContributorJavaEditorContext editorContext) {
    final List<LookupElement> results = textualCompletions.stream()
            .sorted(Comparator.comparingDouble(JavaTextualCompletion::getWeightedScore).reversed())
            .map(completion -> {
              // Inserts the full text but displays the current token up to the caret plus the
              // remainder after the typed prefix; with prefix "ret" and text "returns the value",
              // "urns the value" is appended to the token text.
              final LookupElementBuilder builder = LookupElementBuilder
                      .create(completion.getText())
                      .withPresentableText(editorContext.getCurrentTokenToCaret()
                              + completion.getText().substring(completionResultSet.getPrefixMatcher().getPrefix().length()));
              final LookupElement decoratedBuilder = withBasicLookupElementProperties(builder,
                      completion.getWeightedScore(), ObrolinCompletionType.COMMENT);
              return CompletionUtils.withCompletionPercentageText(decoratedBuilder,
                      (float) completion.getWeightedScore() * 100);
            })
            .limit(MAX_COMMENT_SUGGESTIONS)
            .collect(Collectors.toList());

    return results;
  }

  /**
   * Decides whether other contributors' results are all passed through; explicit invocation (no
   * auto-popup) always returns true.
   */
  private boolean shouldShowAllCompletions(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result, char typedChar,
                                           boolean isCommentCompletion) {
    if (!parameters.isAutoPopup()) {
      return true;
    }

    // Counts as skipped only when both helpers answer something other than NO for this position.
    boolean autoPopupSkipped = skipAutoPopupInComments.shouldSkipAutopopup(parameters.getPosition(), parameters.getOriginalFile(), parameters.getOffset()) != ThreeState.NO &&
            javadocCompletionConfidence.shouldSkipAutopopup(parameters.getPosition(), parameters.getOriginalFile(), parameters.getOffset()) != ThreeState.NO;

    // Returns false for an auto-popup with an empty prefix right after whitespace (typing a
    // space), or for a comment position whose popup both helpers would skip.
    return !((result.getPrefixMatcher().getPrefix().isEmpty() && Character.isWhitespace(typedChar)) ||
            (isCommentCompletion && autoPopupSkipped));
  }

  /**
   * Maps the declaration around the caret to a completion type; a null target (no enclosing field,
   * parameter or local) gives UNIDENTIFIED_NAME.
   */
  private ObrolinCompletionType getNewNameCompletionType(PsiVariable newNameTarget) {
    ObrolinCompletionType elementType;
    if (newNameTarget instanceof PsiField) {
      elementType = ObrolinCompletionType.FIELD_NAME;
    } else if (newNameTarget instanceof PsiLocalVariable) {
      elementType = ObrolinCompletionType.LOCAL_VARIABLE_NAME;
    } else if (newNameTarget instanceof PsiParameter) {
      elementType = ObrolinCompletionType.PARAMETER_NAME;
    } else {
      elementType = ObrolinCompletionType.UNIDENTIFIED_NAME;
    }
    return elementType;
  }

  /**
   * Returns the document character just before the caret offset, e.g. at offset 5 the character at
   * index 4.
   */
  private char getTypedChar(CompletionParameters parameters, Editor editor) {
    int offset = parameters.getOffset();
    int i = offset > 0 ? offset - 1 : 0;
    CharSequence charsSequence = editor.getDocument().getCharsSequence();

    return charsSequence.charAt(i);
  }

  /**
   * Fallback used when the mediator returns nothing or throws IOException: only a name position
   * inside a field or local declaration gets declaration completions, sorted by Obrolin priority.
   */
  private void handleOnlyDeclarationCompletions(CompletionParameters parameters,
                                                CompletionResultSet completionResultSet,
                                                ContributorJavaEditorContext editorContext) {
    if (editorContext.getPositionType().isOfType(PositionType.Type.NAME)) {
      PsiVariable newNameTarget = this.getNewNameTarget(parameters);
      if (newNameTarget instanceof PsiField || newNameTarget instanceof PsiLocalVariable) {
        CompletionSorter sorterWithPriority = CompletionSorter.emptySorter().weigh(new ObrolinPriorityWeigher(
            "obrolinPriorityWeigher"));
        CompletionResultSet newNameResult = completionResultSet.withRelevanceSorter(sorterWithPriority);
        // An empty textual list makes getBestVarName fall back to the IDE's own top name
        // suggestion.
        this.addDeclarationCompletions(parameters, newNameResult, completionResultSet.getPrefixMatcher(),
            Collections.emptyList(), newNameTarget);
      }
    }
  }

  /**
   * Wraps each suggestion as an ICompletion whose analytic string is its lookup-string length and
   * whose score is the Obrolin priority stored on it, then registers a listener on the editor for
   * completion events.
   */
  private void registerLookupListener(@NotNull final CompletionParameters parameters, final Editor editor, final List<LookupElement> suggestions) {
    List<ICompletion> completions = suggestions.stream().map(completion -> new ICompletion() {
      @Override
      public String toAnalyticString() {
        return String.valueOf(completion.getLookupString().length());
      }

      @Override
      public double getWeightedScore() {
        return completion.getCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
      }

      @Override
      public boolean isPrivate() {
        return false;
      }
    }).collect(Collectors.toList());
    // Reports the event as a textual provider for Java, marks the custom menu flag from whether
    // this is an auto-popup, and records the position element's string form as the trigger.
    CompletionEvents.AnonymousEventData eventData = new CompletionEvents.AnonymousEventData(ProviderKind.TEXT,
        parameters.getPosition().getProject(), null, JavaLanguage.INSTANCE, completions).
        withTriggeredElement(parameters.getPosition().toString()).withCustomMenu(parameters.isAutoPopup()).
        withAfterEquals(false);
    CompletionsListenerHelper.INSTANCE.registerLookupListener(new CompletionsLookupListener(eventData), editor);
  }

  private List<LookupElement> getAnnotationCompletions(final Set<CompletionResult> existingObrolinLookupElements,
                                                       final List<JavaTextualCompletion> textualCompletions,
                                                       final CompletionParameters completionParameters) {
    // Only Obrolin results that are annotation classes from other contributors take part. They
    // supply both the names to exclude and the classes a suggestion must call with arguments.
    final HashSet<String> extraLookupElementNames = new HashSet<>();
    final HashSet<PsiClass> extraLookupElementPsis = new HashSet<>();
    existingObrolinLookupElements
            .stream()
            .filter(r -> annotationTypeFilter.isAcceptable(r.getLookupElement().getPsiElement(), null))
            .forEach(r -> {
              PsiClass extraAnnotation = (PsiClass) r.getLookupElement().getPsiElement();
              extraLookupElementPsis.add(extraAnnotation);
              extraLookupElementNames.add(extraAnnotation.getName());
            });
    // Example with an existing JsonProperty annotation result: "JsonProperty" is dropped as an
    // exact name, "JsonProperty(\"id\")" is kept (two quotes), "JsonProperty(\"id" is dropped (one
    // quote, no trailing quote), and "JsonProperty(\"" is kept because it ends with a quote. At
    // most five survive.
    return textualCompletions.stream()
            // getting rid of any completion that is exactly equal to an existing Obrolin's completion
            .filter(completion -> !extraLookupElementNames.contains(completion.getText()))
            // retaining only completions with attributes e.g. JsonProperty("...") or JsonProperty(...)
            .filter(completion -> extraLookupElementPsis.stream().anyMatch(pc -> completion.getText().matches(pc.getName() + "\\(.*")))
            // keeping only completions that end with a quote or have balanced quotes
            .filter(completion -> completion.getText().endsWith("\"")
                    || completion.getText().chars().filter(ch -> ch == '\"').count() % 2 == 0)
            .map(completion -> buildAnnotationLookupElement(extraLookupElementPsis, completion, completionParameters.getOriginalFile()))
            .limit(5)
            .collect(Collectors.toList());
  }

  /**
   * Keeps only texts that exactly equal the name of a compatible in-scope variable, then applies
   * the common name filtering and priorities.
   */
  private List<LookupElement> getExistingNameCompletions(final List<JavaTextualCompletion> textualCompletions,
                                                         final Set<CompletionResult> existingObrolinLookupElements,
                                                         final CompletionParameters parameters, final String prefix) {
    Set<String> relevantNames = getRelevantExistingNames(parameters, true);
    return this.getNameCompletions(textualCompletions.stream().filter((completion) -> relevantNames.contains(completion.getText())).collect(Collectors.toList()),
        existingObrolinLookupElements, prefix, ObrolinCompletionType.TEXTUAL_ASSIGNMENT);
  }

  /**
   * Returns an empty list straight away for no input, skipping the scope walk.
   */
  private List<LookupElement> getNewNameCompletions(final List<JavaTextualCompletion> textualCompletions, final Set<CompletionResult> existingObrolinLookupElements, final CompletionParameters parameters, final PrefixMatcher prefixMatcher, final ObrolinCompletionType type) {
    List<LookupElement> nameCompletions;
    if (!textualCompletions.isEmpty()) {
      final Set<String> relevantNames = getRelevantExistingNames(parameters, false);
      // Each text is cut to its leading Java identifier with its score kept, e.g. "count = 0"
      // becomes "count"; a text whose first character cannot start an identifier becomes null and
      // is removed by the filter below.
      final List<JavaTextualCompletion> finalTextualCompletions = textualCompletions.stream()
              .map(completion -> new JavaTextualCompletion(getIdentifierPart(completion.getText()), completion.getWeightedScore()))
              // filter out identifiers that are already in use or are keywords
              .filter(completion -> {
                final String identifierPart = getIdentifierPart(completion.getText());
                // Rejects names already used by in-scope variables or enclosing-class methods,
                // Java keywords and primitive type keywords, so a suggested new name does not
                // clash.
                return identifierPart != null
                        && !relevantNames.contains(identifierPart)
                        && !SourceVersion.isKeyword(identifierPart)
                        && !PsiUtils.isPrimitiveKeyword(identifierPart);
              })
              .collect(Collectors.toList());
      nameCompletions = getNameCompletions(finalTextualCompletions, existingObrolinLookupElements, prefixMatcher.getPrefix(), type);
    } else {
      nameCompletions = Collections.emptyList();
    }
    return nameCompletions;
  }

  /**
   * Returns the closest enclosing field, parameter or local variable, starting from the caret
   * element itself, or null when there is none.
   */
  private PsiVariable getNewNameTarget(CompletionParameters parameters) {
    PsiElement context = parameters.getPosition();
    return (PsiVariable) PsiTreeUtil.findFirstParent(context, element -> PsiJavaPatterns.psiElement(PsiField.class, PsiParameter.class, PsiLocalVariable.class).accepts(element));
  }

  /**
   * Adds nothing when text follows the caret or no variable name can be chosen; any failure is
   * reported and swallowed so the other suggestions stay in place.
   */
  private void addDeclarationCompletions(CompletionParameters parameters,
                                                CompletionResultSet result,
                                                PrefixMatcher matcher,
                                                List<LookupElement> textualCompletions,
                                                PsiVariable variable) {
    try {
      boolean completable = !AssignmentCompletionHelper.INSTANCE.isFollowedByText(parameters.getEditor().getDocument(), parameters.getOffset());
      if (!completable) {
        return;
      }

      Optional<String> varName = this.getBestVarName(parameters, matcher, textualCompletions);
      if (!varName.isPresent()) {
        return;
      }

      AssignmentCompletionHelper.INSTANCE.addDeclarationCompletions(parameters, variable, varName.get(),
          29, result);
    } catch (Throwable e) {
      ObrolinUtils.handleException(e, "Error adding declaration completions");
    }

  }

  /**
   * The IDE's own suggestion must exist for any name to be returned; when it does, the first
   * textual suggestion (the highest priority one) is preferred over it.
   */
  private Optional<String> getBestVarName(CompletionParameters parameters, PrefixMatcher matcher, List<LookupElement> textualCompletions) {
    Optional<Pair<String, Double>> ijVarNameSuggestion =
        AssignmentCompletionHelper.INSTANCE.getIjTopNameSuggestion(parameters, matcher);
    if (!ijVarNameSuggestion.isPresent()) {
      return Optional.empty();
    } else {
      if (!textualCompletions.isEmpty()) {
        return Optional.of(textualCompletions.get(0).getLookupString());
      }
      return Optional.of(ijVarNameSuggestion.get().getFirst());
    }
  }

  /**
   * Returns the longest leading Java identifier: "userName;" gives "userName", "a1 b" gives "a1",
   * and "1abc", empty or null give null.
   */
  @Nullable
  private String getIdentifierPart(final String text) {
    if (text == null || text.isEmpty()) {
      return null;
    }
    char firstChar = text.charAt(0);
    if (!Character.isJavaIdentifierStart(firstChar)) {
      return null;
    }
    int end = 1;
    while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
      end++;
    }
    return text.substring(0, end);
  }

  /**
   * Drops texts equal to the typed prefix or to an existing Obrolin lookup string. The rest is
   * sorted by descending score, duplicates keep only their highest-scored copy, and at most three
   * remain. Those get priorities 30, 20 and 10 in that order.
   */
  private List<LookupElement> getNameCompletions(final List<JavaTextualCompletion> completions,
                                                 final Set<CompletionResult> existingObrolinLookupElements,
                                                 final String prefix, final ObrolinCompletionType type) {
    // Lookup strings of Obrolin results already shown, so a name is not offered twice.
    Set<String> lookupStrings = existingObrolinLookupElements.stream().map((r) ->
        r.getLookupElement().getLookupString()).collect(Collectors.toSet());
    List<JavaTextualCompletion> filteredCompletions = completions.stream().filter((completion) -> {
      String text = completion.getText();
      return !text.equals(prefix) && !lookupStrings.contains(text);
    }).collect(Collectors.toList());
    if (filteredCompletions.isEmpty()) {
      return Collections.emptyList();
    }

    List<JavaTextualCompletion> sortedFilteredCompletions = filteredCompletions.stream()
        .sorted(Comparator.comparingDouble(JavaTextualCompletion::getWeightedScore).reversed())
        .collect(Collectors.toList());
    Set<String> seenCompletions = new HashSet<>();
    // Removing through the iterator while walking the sorted list means the first, highest-scored
    // copy of each text is the one kept.
    Iterator it = sortedFilteredCompletions.iterator();
    while (it.hasNext()) {
      JavaTextualCompletion sortedFilteredCompletion = (JavaTextualCompletion) it.next();
      if (!seenCompletions.add(sortedFilteredCompletion.getText())) {
        it.remove();
      }
    }

    // One-element array so the lambda can lower the priority after each element; the stream is
    // sequential, so priorities follow the sorted order.
    double[] priority = {30.0D};
    return sortedFilteredCompletions.stream().limit(MAX_NEW_NAME_SUGGESTIONS).map((completion) -> {
      String completionText = completion.getText();
      LookupElementBuilder builder = LookupElementBuilder.create(completionText);
      LookupElement e = this.withBasicLookupElementProperties(builder, priority[0], type);
      priority[0] -= 10.0D;
      return e;
    }).collect(Collectors.toList());
  }

  /**
   * Stores priority and completion type as copyable user data; ObrolinPriorityWeigher and
   * registerLookupListener read the priority back from there.
   */
  private LookupElement withBasicLookupElementProperties(LookupElementBuilder builder,
                                                         double priority,
                                                         ObrolinCompletionType type) {
    builder = builder.withIcon(ObrolinIcons.OBROLIN_BLUE);
    builder.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_LOOKUP_ELEMENT_PRIORITY, priority);
    builder.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_TYPE, type);
    return builder;
  }

  /**
   * Walks up the scopes from the caret collecting variables: fields always, locals and parameters
   * only when their code block encloses the caret.
   */
  private Set<String> getRelevantExistingNames(CompletionParameters parameters, boolean forAssignment) {
    final List<PsiVariable> inScopeVariables = new ArrayList<>();
    final PsiElement context = parameters.getPosition();
    PsiScopesUtil.treeWalkUp(new VariablesProcessor(false, inScopeVariables) {
      @Override
      protected boolean check(PsiVariable var, ResolveState state) {
        if (var instanceof PsiField) {
          return true;
        } else {
          PsiElement codeBlock = PsiUtil.getVariableCodeBlock(var, null);
          return PsiTreeUtil.isContextAncestor(codeBlock, context, true);
        }
      }
    }, context, null);

    Stream<? extends PsiNamedElement> namedStream;
    if (forAssignment) {
      // The visitor climbs from the caret to the enclosing assignment or declaration and yields
      // the variable being assigned, or null if it finds neither.
      final AssignedTypeVisitor assignedTypeVisitor = new AssignedTypeVisitor();
      context.accept(assignedTypeVisitor);
      PsiVariable assignedVar = assignedTypeVisitor.getAssignedVariable();
      if (assignedVar != null) {
        PsiType rootVarType = assignedVar.getType();
        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(context.getProject());
        // Builds a reference expression from each candidate's name at the caret and keeps it only
        // if it can be assigned to the target's type, leaving out the target itself; for an int
        // target, another int or a short is kept, a String is not.
        namedStream = inScopeVariables.stream().filter(psiVariable -> {
          PsiExpression refExpr = elementFactory.createExpressionFromText(psiVariable.getName(), context);
          return (assignedVar != psiVariable &&
              TypeConversionUtil.areTypesAssignmentCompatible(rootVarType, refExpr));
        });
      } else {
        namedStream = inScopeVariables.stream();
      }
    } else {
      // For new names, methods of the enclosing class are added so suggested names avoid them as
      // well.
      PsiClass enclosingClass = PsiTreeUtil.getParentOfType(context, PsiClass.class);
      if (enclosingClass != null) {
        namedStream = Stream.concat(inScopeVariables.stream(), Arrays.stream(enclosingClass.getMethods()));
      } else {
        namedStream = inScopeVariables.stream();
      }
    }

    return namedStream.map(PsiNamedElement::getName).collect(Collectors.toSet());
  }

  /**
   * Builds an annotation suggestion whose percentage label and priority are both the score times
   * 100, e.g. 0.8 becomes 80.
   */
  @NotNull
  private LookupElement buildAnnotationLookupElement(@NotNull final Collection<PsiClass> otherAnnotationCompletionsClasses,
                                                     @NotNull final JavaTextualCompletion textualCompletion,
                                                     @NotNull final PsiFile psiFile) {
    LookupElementBuilder builder = LookupElementBuilder.create(textualCompletion.getText());

    // Picks the annotation class whose name starts the text; with candidates Json and
    // JsonProperty, text "JsonProperty(\"a\")" matches JsonProperty.
    final Optional<PsiClass> correspondingPsiClass = otherAnnotationCompletionsClasses.stream()
            .filter(pc -> textualCompletion.getText().startsWith(pc.getName()))
            .max(Comparator.comparingInt(pc -> pc.getName().length())); // longest matching name wins among annotations sharing a prefix
    if (correspondingPsiClass.isPresent()) {
      final PsiClass psi = correspondingPsiClass.get();
      PsiFile containingFile = psi.getContainingFile();
      if (containingFile instanceof PsiJavaFile) {
        PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
        // For a class in a Java file, shows its package after the text and, on insertion, imports
        // the class by qualified name into the file being completed.
        builder = builder
                .withTailText(" " + psiJavaFile.getPackageName())
                .withInsertHandler((context, item) -> {
                  final Set<String> annotationSet = Collections.singleton(psi.getQualifiedName());
                  CompletionEditorUtils.autoImport(psiFile, psiFile.getProject(), annotationSet, false);
                });

      }
    }
    final double weightedScore = textualCompletion.getWeightedScore() * 100;
    return CompletionUtils.withCompletionPercentageText(withBasicLookupElementProperties(builder, weightedScore, ObrolinCompletionType.ANNOTATION), (float) weightedScore);
  }

  /**
   * Resolves the variable being assigned at the caret. Identifier and reference-expression visits
   * pass the walk on to the parent, so the climb continues until it reaches an assignment, a
   * variable declaration or another element type.
   */
  static class AssignedTypeVisitor extends JavaElementVisitor {
    private PsiVariable assignedVariable;

    private AssignedTypeVisitor() {
    }

    public PsiVariable getAssignedVariable() {
      return this.assignedVariable;
    }

    public void visitIdentifier(PsiIdentifier identifier) {
      super.visitIdentifier(identifier);
      PsiElement elementParent = identifier.getParent();
      if (elementParent != null) {
        elementParent.accept(this);
      }

    }

    public void visitReferenceExpression(PsiReferenceExpression references) {
      super.visitReferenceExpression(references);
      PsiElement elementParent = references.getParent();
      if (elementParent != null) {
        elementParent.accept(this);
      }

    }

    /**
     * For "x = fo" the caret reference's parent is this assignment, and the left operand x is
     * resolved and recorded when it is a variable.
     */
    public void visitAssignmentExpression(PsiAssignmentExpression expression) {
      super.visitAssignmentExpression(expression);
      PsiExpression leftOperand = expression.getLExpression();
      if (leftOperand instanceof PsiReference) {
        PsiReference reference = (PsiReference) leftOperand;
        PsiElement element = PsiUtils.safeResolve(reference);
        if (element instanceof PsiVariable) {
          assignedVariable = (PsiVariable) element;
        }
      }

    }

    /**
     * For "int x = fo" the climb reaches the local variable declaration and records x itself.
     */
    public void visitVariable(PsiVariable variable) {
      super.visitVariable(variable);
      this.assignedVariable = variable;
    }
  }

  /**
   * Sorts by the Obrolin priority stored on each element; the second constructor argument is
   * IntelliJ's negated flag, so higher priorities come first, and the third says the weight does
   * not depend on the prefix.
   */
  static class ObrolinPriorityWeigher extends LookupElementWeigher {
    protected ObrolinPriorityWeigher(String name) {
      super(name, true, false);
    }

    @Nullable
    @Override
    public Comparable weigh(@NotNull LookupElement element) {
      return element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
    }
  }

  /**
   * Immutable holder of a name with a highest and a lowest priority value.
   */
  static class VarNameInfo {
    private final String name;
    private final double maxPriority;
    private final double minPriority;

    public VarNameInfo(String name, double maxPriority, double minPriority) {
      this.name = name;
      this.maxPriority = maxPriority;
      this.minPriority = minPriority;
    }

    public String getName() {
      return this.name;
    }

    public double getMaxPriority() {
      return this.maxPriority;
    }

    public double getMinPriority() {
      return this.minPriority;
    }
  }

  /**
   * Wraps another prefix matcher: matching is delegated, while both isStartMatch overloads always
   * return false.
   */
  static class NameSuggestionPrefixMatcherDecorator extends PrefixMatcher {
    private final PrefixMatcher delegate;

    private NameSuggestionPrefixMatcherDecorator(PrefixMatcher delegate) {
      super(delegate.getPrefix());
      this.delegate = delegate;
    }

    public boolean isStartMatch(String name) {
      return false;
    }

    public boolean prefixMatches(@NotNull String name) {
      return this.delegate.prefixMatches(name);
    }

    @NotNull
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
      // Reuses this instance when the prefix is unchanged; otherwise clones the delegate with the
      // new prefix and wraps the clone again.
      if (prefix.equals(this.myPrefix)) {
        return this;
      } else {
        PrefixMatcher cloned = this.delegate.cloneWithPrefix(prefix);
        return new JavaTextualCompletionContributor.NameSuggestionPrefixMatcherDecorator(cloned);
      }
    }

    public boolean isStartMatch(LookupElement element) {
      return false;
    }
  }
}
