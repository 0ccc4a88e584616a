/*
 * Runs the contributors after this one and passes a result on only if its lookup string is new in
 * this call, so the first result for each string wins.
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
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet resultSet) {
    // Created per call, so duplicates are removed within one completion run only.
    Set<String> alreadySeenLookUpStrings = new HashSet<>();

    resultSet.runRemainingContributors(parameters, (CompletionResult result) -> {
      String lookupString = result.getLookupElement().getLookupString();
      if (!alreadySeenLookUpStrings.contains(lookupString)) {
        alreadySeenLookUpStrings.add(lookupString);
        resultSet.passResult(result);
      }
    });
  }
}
