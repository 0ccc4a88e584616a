/*
 * Holds one class-level completion suggestion, identified by package and class name, with a score,
 * a match probability and an optional attached LocalCompletion for an assignment. Method name and
 * parameters are always empty for it. The prolog, method-target flag and manual-completions action
 * come from the attached LocalCompletion when one is set, with empty, false or null defaults
 * otherwise. The origin records how the suggestion was found and is fixed at construction.
 */
package com.obrolin.intellij.common.model;

import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewLineCompletionBean
        implements CompletionSelectionAnalyticsDataProvider, ICompletion, ICompletionSearchQueryData, ICompletionSearchQueryDataProvider {

    private String packageName;
    private String className;
    private String genericParameters;
    /**
     * Gson reads and writes this field under the JSON key private, since that word cannot be a
     * Java field name.
     */
    @SerializedName("private")
    private boolean isPrivate;
    private double weightedScore;
    private LocalCompletion assignmentCompletion;
    private int matchProbability;
    @NotNull
    private final NewLineCompletionOrigin origin;
    private NewLineCompletionOrigin assignmentCompletionOrigin = NewLineCompletionOrigin.PREDICTION;


    public enum NewLineCompletionOrigin {
        BY_PREFIX, PREDICTION, BOTH
    }

    /**
     * A bean built without an origin, including one that Gson builds through this no-argument
     * constructor, is marked PREDICTION.
     */
    public NewLineCompletionBean() {
        this(NewLineCompletionOrigin.PREDICTION);
    }

    public NewLineCompletionBean(@NotNull NewLineCompletionOrigin origin) {
        this.origin = origin;
    }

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

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setWeightedScore(double weightedScore) {
        this.weightedScore = weightedScore;
    }

    @Override
    @NotNull
    public String getFullyQualifiedClassName() {
        // Example: package java.util and class List give java.util.List.
        return getPackageName() + "." + getClassName();
    }

    @Override
    public String toAnalyticString() {
        // With score 0.5, package a and class B this yields {weightedScore=0.5completion=a.B}.
        StringBuilder sb = new StringBuilder("{weightedScore=");
        sb.append(weightedScore).append("completion=");
        sb.append(packageName).append(".").append(className).append("}");
        return sb.toString();
    }

    @Override
    public double getWeightedScore() {
        return weightedScore;
    }

    @Override
    @Nullable
    public String getMethodName() {
        return null;
    }

    @Override
    @NotNull
    public String[] getParameters() {
        return new String[0];
    }

    @Nullable
    public LocalCompletion getAssignmentCompletion() {
        return assignmentCompletion;
    }

    public void setAssignmentCompletion(@Nullable LocalCompletion assignmentCompletion) {
        setAssignmentCompletion(assignmentCompletion, NewLineCompletionOrigin.PREDICTION);
    }

    /**
     * Passes the completion to ObjectCommonUtils.doIfNotNull with a function that builds a new
     * LocalCompletion from it and the origin's enum name, such as BOTH; the one-argument overload
     * always tags PREDICTION.
     */
    public void setAssignmentCompletion(@Nullable LocalCompletion assignmentCompletion, NewLineCompletionOrigin origin) {
        this.assignmentCompletion = ObjectCommonUtils.doIfNotNull(assignmentCompletion, completion ->
                new LocalCompletion(completion, origin.toString()));
    }

    @Override
    public Iterable<ICompletionSearchQueryData> getSearchQueryData() {
        // The bean is its own search query data, so the iterable holds exactly this one element.
        return ImmutableList.of(this);
    }

    @Override
    public String toString() {
        return "NewLineCompletionBean{" +
                "packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", genericParameters='" + genericParameters + '\'' +
                ", isPrivate=" + isPrivate +
                ", weightedScore=" + weightedScore +
                ", assignmentCompletion=" + assignmentCompletion +
                ", matchProbability=" + matchProbability +
                '}';
    }

    public int getMatchProbability() {
        return matchProbability;
    }

    public void setMatchProbability(int matchProbability) {
        this.matchProbability = matchProbability;
    }

    public String getGenericParameters() {
        return genericParameters;
    }

    public void setGenericParameters(String genericParameters) {
        this.genericParameters = genericParameters;
    }

    @NotNull
    @Override
    public Collection<String> getProlog() {
        // Without an attached assignment completion there is no prolog, so an empty list is
        // returned instead of null.
        return assignmentCompletion != null ? assignmentCompletion.getProlog() : Collections.emptyList();
    }

    @Override
    public boolean isPrologContainsMethodTarget() {
        return assignmentCompletion != null && assignmentCompletion.isPrologContainsMethodTarget();
    }

    @Override
    public String getManualCompletionsAction() {
        return assignmentCompletion != null ? assignmentCompletion.getManualCompletionsAction() : null;
    }

    @Override
    public String getOrigin() {
        // Returns the enum constant's name, for example BY_PREFIX; use getOriginEnum to compare
        // against the enum itself.
        return origin.toString();
    }

    @NotNull
    public NewLineCompletionOrigin getOriginEnum() {
        return origin;
    }
}
