/*
 * Mutable data object for one anonymous statistics event, extending the IDE message payload with a
 * kind and a sub-kind. It records how suggestions were shown, browsed and selected, the suggestion
 * list with its count and score summary, timings with their buckets, and flags such as cache hit
 * and return-type use. The score setters return the payload so they can be chained, which
 * AnonymousStatisticsEventBuilder.withSuggestions uses; the other setters return nothing.
 */
package com.obrolin.intellij.lean.assistant.requests;

import java.util.List;

public class AnonymousStatisticsPayload extends IdeMessagePayload {
  private boolean preInsertHintShown;
  private int browsedForward;
  private int browsedBackward;
  private int selectedSuggestionIndex;
  private QueryPayload query;
  private String displayedSuggestion;
  private boolean selectionWithProlog;
  private boolean usedCustomMenu;
  private List<String> suggestions;
  /**
   * Derived rather than set directly: setSuggestions keeps it equal to the list size, or 0 for a
   * null list.
   */
  private int numOfSuggestions;
  private double maxSuggestionScore;
  private double minSuggestionScore;
  /**
   * Max score divided by min score as computed by the builder, or 0 when the min score is 0.
   */
  private double scoreRatio;
  /**
   * Written together with evalTimeBucket by setEvalTimeAndBucket so the two stay matched; this
   * class has no getter for either.
   */
  long evalTime;
  String evalTimeBucket;
  private String triggeredElement;
  private String subKind;
  /**
   * Written together with requestTimeBucket by setRequestTimeAndBucket; like the eval pair, it has
   * no getter here.
   */
  long requestTime;
  String requestTimeBucket;
  private String selectedQualifiedName;
  private String manualCompletionsAction;
  boolean returnTypeUsed;
  boolean cacheHit;

  public AnonymousStatisticsPayload(String kind, String subKind) {
    super(kind);
    this.subKind = subKind;
  }

  public boolean getPreInsertHintShown() {
    return preInsertHintShown;
  }

  public void setPreInsertHintShown(boolean wasShown) {
    this.preInsertHintShown = wasShown;
  }

  public int getBrowsedForward() {
    return browsedForward;
  }

  public void setBrowsedForward(int browsedForward) {
    this.browsedForward = browsedForward;
  }

  public int getBrowsedBackward() {
    return browsedBackward;
  }

  public void setBrowsedBackward(int browsedBackward) {
    this.browsedBackward = browsedBackward;
  }

  public int getSelectedSuggestionIndex() {
    return selectedSuggestionIndex;
  }

  public void setSelectedSuggestionIndex(int selectedSuggestionIndex) {
    this.selectedSuggestionIndex = selectedSuggestionIndex;
  }

  public boolean isUsedCustomMenu() {
    return usedCustomMenu;
  }

  public void setUsedCustomMenu(boolean usedCustomMenu) {
    this.usedCustomMenu = usedCustomMenu;
  }

  public List<String> getSuggestions() {
    return suggestions;
  }

  public int getNumOfSuggestions() {
    return numOfSuggestions;
  }

  /**
   * Returns this so the builder can chain the score setters after it. Example: a three-element
   * list sets numOfSuggestions to 3, while null stores null and 0.
   */
  public AnonymousStatisticsPayload setSuggestions(List<String> suggestions) {
    this.suggestions = suggestions;
    this.numOfSuggestions = suggestions != null ? suggestions.size() : 0;
    return this;
  }

  public double getMaxSuggestionScore() {
    return maxSuggestionScore;
  }

  public AnonymousStatisticsPayload setMaxSuggestionScore(double maxSuggestionScore) {
    this.maxSuggestionScore = maxSuggestionScore;
    return this;
  }

  public double getMinSuggestionScore() {
    return minSuggestionScore;
  }

  public AnonymousStatisticsPayload setMinSuggestionScore(double minSuggestionScore) {
    this.minSuggestionScore = minSuggestionScore;
    return this;
  }

  public double getScoreRatio() {
    return scoreRatio;
  }

  public AnonymousStatisticsPayload setScoreRatio(double scoreRatio) {
    this.scoreRatio = scoreRatio;
    return this;
  }

  public void setEvalTimeAndBucket(long timeToEvaluate, String timeBucket) {
    this.evalTime = timeToEvaluate;
    this.evalTimeBucket = timeBucket;
  }

  public void setRequestTimeAndBucket(long timeToRequest, String timeBucket) {
    this.requestTime = timeToRequest;
    this.requestTimeBucket = timeBucket;
  }

  public String getTriggeredElement() {
    return triggeredElement;
  }

  public void setTriggeredElement(String triggeredElement) {
    this.triggeredElement = triggeredElement;
  }

  public void setSelectionWithProlog(boolean selectionWithProlog) {
    this.selectionWithProlog = selectionWithProlog;
  }

  public boolean isSelectionWithProlog() {
    return this.selectionWithProlog;
  }

  public String getSubKind() {
    return subKind;
  }

  public void setSubKind(String subKind) {
    this.subKind = subKind;
  }

  public void setReturnTypeUsed(boolean returnTypeUsed) {
    this.returnTypeUsed = returnTypeUsed;
  }
  /**
   * Prints a subset of the fields for logging. The scores, timings, triggeredElement,
   * selectionWithProlog and the suggestion strings themselves are not included.
   */
  public String toString() {
    return "AnonymousStatisticsPayload{" +
            "subKind=" + subKind +
            "preInsertHintShown=" + preInsertHintShown +
            ", browsedForward=" + browsedForward +
            ", browsedBackward=" + browsedBackward +
            ", selectedSuggestionIndex=" + selectedSuggestionIndex +
            ", query=" + query +
            ", displayedSuggestion='" + displayedSuggestion +
            ", useCustomMenu=" + usedCustomMenu +
            ", numOfSuggestions=" + numOfSuggestions +
            '\'' +
            ", selectedQualifiedName=" + selectedQualifiedName + '\'' +
            ", manualCompletionsAction=" + manualCompletionsAction + '\'' +
            ", returnTypeUsed =" + returnTypeUsed +
            ", cacheHit =" + cacheHit +
            '}';
  }

  /**
   * The field holds the caller's own object, so clearClientData changes that QueryPayload in
   * place. A null query is stored as null and the call is skipped.
   */
  public void setQuery(QueryPayload query) {
    this.query = query;
    if (query != null) {
      this.query.clearClientData();
    }
  }

  public QueryPayload getQuery() {
    return query;
  }

  public String getDisplayedSuggestion() {
    return displayedSuggestion;
  }

  public void setDisplayedSuggestion(String displayedSuggestion) {
    this.displayedSuggestion = displayedSuggestion;
  }

  public String getSelectedQualifiedName() { return selectedQualifiedName; }

  public void setSelectedQualifiedName(String selectedQualifiedName) { this.selectedQualifiedName = selectedQualifiedName;}

  public String getManualCompletionsAction() { return manualCompletionsAction; }

  public void setManualCompletionsAction(String manual) { this.manualCompletionsAction = manual; }

  public void setCacheHit(boolean cacheHit) {
    this.cacheHit = cacheHit;
  }
}
