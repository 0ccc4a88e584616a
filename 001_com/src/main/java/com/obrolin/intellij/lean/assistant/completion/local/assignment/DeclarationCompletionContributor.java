/*
 * Offers name completions while a local variable or field name is being declared, using the
 * platform's top name suggestion and the assignment helper to build the items. isValid decides
 * whether this contributor applies at the caret, and innerFillCompletionVariants then adds items
 * through a result set that applies Java sorting and a declaration-specific prefix matcher. That
 * matcher wraps the platform's matcher, drops candidates that contain "=" or end with a space, and
 * is re-wrapped each time the prefix changes so the filtering is kept. Any exception in either
 * entry point is passed to ObrolinUtils.handleException and produces no items.
 */
package com.obrolin.intellij.lean.assistant.completion.local.assignment;

import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.JavaMemberNameCompletionContributor;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiVariable;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class DeclarationCompletionContributor extends PerformanceCompletionContributor {

  @Override
  public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    try {
      // A global switch is checked first, so when declaration completion is not permitted the PSI
      // pattern is never evaluated.
      if(!ObrolinUtils.isDeclarationCompletionPermitted()) {
        return false;
      }

      PsiElement position = parameters.getPosition();
      Editor editor = parameters.getEditor();
      // Matches an identifier, outside type parameters, whose parent is a local variable or field,
      // e.g. the caret in "String na" inside a method body; it also rejects the case where the
      // helper reports text after the caret offset.
      return PlatformPatterns.psiElement(PsiIdentifier.class).andNot(JavaMemberNameCompletionContributor.INSIDE_TYPE_PARAMS_PATTERN).withParent(
          StandardPatterns.or(
              PlatformPatterns.psiElement(PsiLocalVariable.class),
              PlatformPatterns.psiElement(PsiField.class))).accepts(position) &&
          !AssignmentCompletionHelper.INSTANCE.isFollowedByText(editor.getDocument(), parameters.getOffset());
    }
    catch (Throwable e) {
      // A failure while checking is logged, and the method falls through to return false, so no
      // declaration items are offered.
      ObrolinUtils.handleException(e, "Error checking if declaration completion is valid.");
    }
    return false;
  }

  @Override
  public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    try {
      // The suggestion pairs a name with a double score and is looked up with the result's
      // original prefix matcher, not the decorated one built below.
      Optional<Pair<String,Double>> top1 = AssignmentCompletionHelper.INSTANCE.getIjTopNameSuggestion(parameters, result.getPrefixMatcher());
      if(!top1.isPresent()) {
        return;
      }

      // The decorated result set is built only after a suggestion exists, so nothing is sorted or
      // filtered when there is nothing to add.
      CompletionResultSet resultDecorator = makeDeclarationResultSet(parameters, result);
      // This cast holds for positions that isValid accepts, because its pattern requires the
      // identifier's parent to be a local variable or field.
      PsiVariable variable = (PsiVariable)parameters.getPosition().getParent();
      // intValue truncates the score toward zero, so 2.9 is passed on as a distance of 2.
      int distance = top1.get().getSecond().intValue();
      AssignmentCompletionHelper.INSTANCE.addDeclarationCompletions(parameters, variable, top1.get().getFirst(), distance, resultDecorator);
    }
    catch (Throwable e) {
      ObrolinUtils.handleException(e, "Failed to fill declaration completion variants");
    }
  }

  private CompletionResultSet makeDeclarationResultSet(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Java sorting is applied first, then its matcher is wrapped, so the returned set keeps that
    // sorting and adds the declaration filtering.
    CompletionResultSet resultSet = JavaCompletionSorting.addJavaSorting(parameters, result);
    PrefixMatcher matcher = resultSet.getPrefixMatcher();
    return resultSet.withPrefixMatcher(new DeclarationPrefixMatcherDecorator(matcher));
  }

  /**
   * This matcher is suppose to get rid of the items that are regularly matched by the default matcher:
   * 1. if it contains an equation sign - we are no longer in a declaration
   * 2. if it ends with a space - this is a declaration..
   */
  static class DeclarationPrefixMatcherDecorator extends PrefixMatcher {
    private PrefixMatcher myDelegate;

    DeclarationPrefixMatcherDecorator(PrefixMatcher delegate) {
      // The base prefix is set to the delegate's prefix so that the myPrefix comparison in
      // cloneWithPrefix lines up with the delegate.
      super(delegate.getPrefix());
      myDelegate = delegate;
    }

    @Override
    public boolean prefixMatches(@NotNull LookupElement element) {
      // Matching on a lookup element is passed straight to the delegate; the trailing-space rule
      // applies only to the String overload below.
      return myDelegate.prefixMatches(element);
    }

    @Override
    public boolean isStartMatch(LookupElement element) {
      String lookupString = element.getLookupString();
      // A lookup string such as "count = 0" is never treated as a start match, whatever the
      // delegate would say.
      if(lookupString.contains("=")) {
        return false;
      }
      return myDelegate.isStartMatch(element);
    }

    @Override
    public boolean isStartMatch(String name) {
      return name.contains("=") ? false : myDelegate.isStartMatch(name);
    }

    @Override
    public int matchingDegree(String s) {
      return myDelegate.matchingDegree(s);
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
      // A name such as "count " is rejected here before the delegate is asked.
      if(name.endsWith(" ")) {
        return false;
      }
      return myDelegate.prefixMatches(name);
    }

    @NotNull
    @Override
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
      // An unchanged prefix reuses this instance; any other prefix wraps a fresh delegate clone so
      // the "=" and trailing-space rules still apply as the user types.
      if (prefix.equals(myPrefix)) return this;
      return new DeclarationPrefixMatcherDecorator(myDelegate.cloneWithPrefix(prefix));
    }
  }
}
