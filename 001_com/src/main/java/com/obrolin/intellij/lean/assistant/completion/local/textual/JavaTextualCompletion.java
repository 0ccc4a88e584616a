package com.obrolin.intellij.lean.assistant.completion.local.textual;

/**
 * One textual suggestion for Java: the text to insert (with the typed prefix) and its score.
 */
public final class JavaTextualCompletion {
  private final String text;
  private final double score;

  public JavaTextualCompletion(String text, double score) {
    this.text = text;
    this.score = score;
  }

  public String getText() {
    return text;
  }

  public double getWeightedScore() {
    return score;
  }
}
