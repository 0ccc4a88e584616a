package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.ICompletionSearchQueryData;

/**
 * One entry of a popular methods or items answer: JSON keys "name" and "description".
 */
public abstract class PopularItem implements ICompletionSearchQueryData {
  private String name;
  private String description;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public abstract String getDisplayString();
}
