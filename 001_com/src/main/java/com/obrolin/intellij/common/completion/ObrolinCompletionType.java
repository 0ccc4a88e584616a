package com.obrolin.intellij.common.completion;

/**
 * {@link ObrolinLookupElementBase#OBROLIN_COMPLETION_TYPE}
 *
 */
public enum ObrolinCompletionType {
  /**
   * Values are stored under OBROLIN_COMPLETION_TYPE, and having one marks an element as a Obrolin
   * lookup element.
   */
  ASSIGNMENT,
  DECLARATION,
  ANNOTATION,
  FIELD_NAME,
  PARAMETER_NAME,
  LOCAL_VARIABLE_NAME,
  UNIDENTIFIED_NAME,
  TEXTUAL_ASSIGNMENT,
  EARLY_METHOD,
  COMMENT;
}
