/*
 * Describes a method suggestion as a MethodSignature plus a WeightedScore. The WeightedScore holds
 * one Score for a used return value, one for an unused one, and per-type Scores keyed by return
 * type. getWeightedScore reports the unused score for ranking, while getWeightedScoreForReturnType
 * picks a type-specific Score and falls back to the used one. toAnalyticString renders the score
 * and a short method reference.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodCompletionBean implements ICompletion {

  protected MethodSignature methodSignature;
  protected WeightedScore weightedScore;
  @SerializedName("private")
  private boolean isPrivate;

  /**
   * Leaves both fields null; the score and analytic methods dereference them, so they must be
   * populated before use.
   */
  public MethodCompletionBean() {
  }

  public MethodCompletionBean(MethodSignature methodSignature,
                              WeightedScore weightedScore) {
    this.methodSignature = methodSignature;
    this.weightedScore = weightedScore;
  }

  @Override
  public double getWeightedScore() {
    return getWeightedScoreReturnTypeUnused().getScore();
  }

  public Score getWeightedScoreForReturnType(String returnType) {
    // Example: with typeToWeight {"int" -> s}, "int" yields s, while "String" has no entry and
    // yields returnTypeUsed.
    Score score = weightedScore.typeToWeight.get(returnType);
    return null != score ? score : weightedScore.getReturnTypeUsed();
  }

  public Score getWeightedScoreReturnTypeUnused() {
    return weightedScore.getReturnTypeUnused();
  }

  /**
   * Checks keys only, so an entry holding a null Score still counts as known even though
   * getWeightedScoreForReturnType would fall back for it.
   */
  public boolean isKnownAsReturnType(String returnType) {
    return weightedScore.typeToWeight.containsKey(returnType);
  }

  @Override
  public boolean isPrivate() {
    return isPrivate;
  }

  public MethodSignature getMethodSignature() {
    return methodSignature;
  }

  @Override
  public String toAnalyticString() {
    final StringBuilder sb = new StringBuilder("{");
    // Output has the form {weightedScore=WeightedScore{...}completion=Type.method()}, with the
    // target type in simple form and nothing between the two parts.
    sb.append("weightedScore=").append(weightedScore);
    sb.append("completion=").append(methodSignature.getTargetType().toSimpleString()).append(".")
        .append(methodSignature.getMethodName()).append("()");
    sb.append("}");
    return sb.toString();
  }

  public static class Score {

    private double score;
    /**
     * Boxed so it can be absent, in which case getPercentage returns null.
     */
    private Float percentage;
    private boolean validAsInline;
    private boolean validAsEmc;

    public Score() {}

    public Score(double score,
                 Float percentage,
                 boolean validAsInline,
                 boolean validAsEmc) {
      this.score = score;
      this.percentage = percentage;
      this.validAsInline = validAsInline;
      this.validAsEmc = validAsEmc;
    }

    public double getScore() {
      return score;
    }

    @Nullable
    public Float getPercentage() {
      return percentage;
    }

    public boolean isValidAsInline() {
      return validAsInline;
    }

    public boolean isValidAsEmc() {
      return validAsEmc;
    }

    @Override
    public String toString() {
      return "Score{" +
          "score=" + score +
          ", percentage=" + percentage +
          ", validAsInline=" + validAsInline +
          ", validAsEmc=" + validAsEmc +
          '}';
    }
  }

  public static class WeightedScore {

    private Score returnTypeUsed;
    private Score returnTypeUnused;
    /**
     * Keyed by return type name and read directly by the outer class for lookups and membership
     * checks.
     */
    private Map<String, Score> typeToWeight;

    public WeightedScore(){}

    public WeightedScore(Score returnTypeUsed, Score returnTypeUnused, @NotNull Map<String, Score> typeToWeight) {
      this.returnTypeUsed = returnTypeUsed;
      this.returnTypeUnused = returnTypeUnused;
      this.typeToWeight = typeToWeight;
    }

    public Score getReturnTypeUsed() {
      return returnTypeUsed;
    }

    public Score getReturnTypeUnused() {
      return returnTypeUnused;
    }

    @Override
    public String toString() {
      return "WeightedScore{" +
          "returnTypeUsed=" + returnTypeUsed +
          ", returnTypeUnused=" + returnTypeUnused +
          ", typeToWeight=" + typeToWeight +
          '}';
    }
  }
}
