/*
 * Deduplicates completion results by lookup string: it runs the remaining contributors itself and
 * forwards a result only if no earlier result had the same string.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DuplicatesFilteringCompletionContributor extends CompletionContributor {

  @Override
  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    final Set<String> existingElements = new HashSet<>();
    result.runRemainingContributors(parameters, (CompletionResult completionResult) -> {
      String lookupString = completionResult.getLookupElement().getLookupString();
      // The first result with a given lookup string wins and later ones are dropped; the set is
      // new for each fillCompletionVariants call.
      if (!existingElements.contains(lookupString)) {
        existingElements.add(lookupString);
        result.passResult(completionResult);
      }
    });

  }
}
