/*
 * Describes a suggested method call with concrete parameter values, scored like
 * MethodCompletionBean through a WeightedScore. No constructor or setter assigns its fields, so
 * they are populated by deserialization.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.ICompletion;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MethodParameterCompletionBean implements ICompletion {

  private String qualifiedClassName;
  private String methodName;
  private Parameter[] parameters;
  @SerializedName("private")
  private boolean isPrivate;
  private MethodCompletionBean.WeightedScore weightedScore;
  private String description;

  public String getQualifiedClassName() {
    return qualifiedClassName;
  }

  public String getMethodName() {
    return methodName;
  }

  public Parameter[] getParameters() {
    return parameters;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toAnalyticString() {
    StringBuilder analyticStringBuilder = new StringBuilder("{");
    // For parameter values x and y this produces {weightedScore=...completion=com.a.Foo.bar(x,y)};
    // an empty parameter array gives ().
    analyticStringBuilder.append("weightedScore=").append(weightedScore);
    analyticStringBuilder.append("completion=").append(qualifiedClassName).append(".")
        .append(methodName).append(Arrays.stream(parameters).map(Parameter::getValue).collect(Collectors.joining(",", "(", ")")))
        .append("}");

    return analyticStringBuilder.toString();
  }

  @Override
  public double getWeightedScore() {
    // Ranks by the score for an unused return value, the same choice MethodCompletionBean makes.
    return weightedScore.getReturnTypeUnused().getScore();
  }

  @Override
  public boolean isPrivate() {
    // Returns false whatever the deserialized private flag holds; that flag appears only in
    // toString.
    return false;
  }

  @Override
  public String toString() {
    return "MethodParameterCompletionBean{" +
        "qualifiedClassName='" + qualifiedClassName + '\'' +
        ", methodName='" + methodName + '\'' +
        ", parameters=" + Arrays.toString(parameters) +
        ", isPrivate=" + isPrivate +
        ", weightedScore=" + weightedScore +
        ", description='" + description + '\'' +
        '}';
  }
}
