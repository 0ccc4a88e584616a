/*
 * Class suggestion for a new line: package and class names, a score and a privacy flag, filled
 * from JSON or through the setters.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.google.gson.annotations.SerializedName;

public class NewLineCompletionBean implements ICompletion {

    private String packageName;
    private String className;
    /**
     * The JSON key private is a Java keyword, so the field has a different name and SerializedName
     * maps the key onto it.
     */
    @SerializedName("private")
    private boolean isPrivate;
    private double weightedScore;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setWeightedScore(double weightedScore) {
        this.weightedScore = weightedScore;
    }

    /**
     * Joins package and class with a dot; for example, java.util and List give java.util.List.
     */
    public String getFullyQualifiedName() {
        return getPackageName() + "." + getClassName();
    }

    @Override
    public String toSimpleString() {
        StringBuilder sb = new StringBuilder();
        // Log form; for example, score 1.0 with java.util.List gives
        // {weightedScore=1.0completion=java.util.List}.
        sb.append("{weightedScore=").append(weightedScore)
                .append("completion=").append(packageName).append(".")
                .append(className).append("}");
        return sb.toString();
    }

    @Override
    public double getWeightedScore() {
        return weightedScore;
    }
}
