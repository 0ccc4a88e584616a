/*
 * Lists the completion provider kinds, each bound to an IntelliJ completion type, and maps a kind
 * plus an enabled flag to how its suggestions are shown.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionType;

public enum ProviderKind {
  ASSIGNMENT(CompletionType.BASIC),
  CONDITION(CompletionType.SMART),
  DECLARATION(CompletionType.BASIC),
  METHOD(CompletionType.BASIC),
  NEW_LINE(CompletionType.BASIC),
  METHOD_PARAMETER(CompletionType.BASIC),
  RETURN(CompletionType.BASIC),
  STORIES(CompletionType.BASIC),
  VARIABLE_INLINE(CompletionType.BASIC),
  LITERAL_PARAMETER(CompletionType.BASIC),
  TEXT(CompletionType.BASIC);

  private CompletionType completionType;

  ProviderKind(CompletionType type) {
    completionType = type;
  }

  public final CompletionType getCompletionType() {
    return completionType;
  }

  public final SuggestionType toSuggestionType(boolean isEnabled) {
    // Disabled gives NONE. Enabled gives POPUP, except for CONDITION, which gives POPUP only when
    // the automatic conditional setting is on. For example, CONDITION with that setting off yields
    // HINT.
    return isEnabled ? (this == ProviderKind.CONDITION ? (ObrolinUtils.isShowConditionalCompletionsAutomatically() ? SuggestionType.POPUP : SuggestionType.HINT) : SuggestionType.POPUP) : SuggestionType.NONE;
  }

  public enum SuggestionType {
    NONE, HINT, POPUP
  }
}
