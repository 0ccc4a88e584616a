/*
 * Holds the mutable fields of one anonymous statistics event, on top of the ide value kept by
 * IdeMessagePayload. AnonymousStatisticsEventBuilder fills it through its setters. Several fields
 * are package-private and have no getters, so they are written only by the setters shown here.
 * numOfSuggestions is derived inside setSuggestions, and the time fields are set in pairs with
 * their buckets. setQuery clears the client data of the query it receives.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.model.Story;

import java.util.List;

public class AnonymousStatisticsPayload extends IdeMessagePayload {
    private boolean preInsertHintShown;
    private int browsedForward;
    private int browsedBackward;
    private int selectedSuggestionIndex;
    private Payload query;
    private String displayedSuggestion;
    private boolean selectionWithProlog;
    private int numberOfPrologLines;
    private boolean usedCustomMenu;
    private List<String> suggestions;
    /**
     * Has no setter of its own; setSuggestions recomputes it each time so it tracks the list size.
     */
    private int numOfSuggestions;
    private double maxSuggestionScore;
    private double minSuggestionScore;
    /**
     * The payload stores this value as given. The builder computes it as maxSuggestionScore /
     * minSuggestionScore, or 0 when the minimum is 0.
     */
    private double scoreRatio;
    /**
     * evalTime and evalTimeBucket are written only together, through setEvalTimeAndBucket.
     */
    long evalTime;
    String evalTimeBucket;
    private String triggeredElement;
    private String subKind;
    /**
     * requestTime and requestTimeBucket are likewise set only as a pair, through
     * setRequestTimeAndBucket.
     */
    long requestTime;
    String requestTimeBucket;
    private String selectedQualifiedName;
    private String manualCompletionsAction;
    boolean returnTypeUsed;
    boolean cacheHit;
    boolean boundMethodCompletion;
    private Story story;
    boolean autocompletePromoCompletion;
    /**
     * Set by setNewLineAssignmentCompletion, whose name differs from the field's.
     */
    boolean newLineAssignment;
    private StoriesPayload stories;
    private StoriesPayload.Criterion addedCriterion;
    private StoriesPayload.Criterion removedCriterion;
    boolean assignmentMethodCompletion;
    Language language;
    String jsQueriedType;
    /**
     * Filled by the builder's withStory from the story provider's toString; setStory does not set
     * it.
     */
    private String storyOrigin;

    public void setStoryOrigin(String storyOrigin) {
        this.storyOrigin = storyOrigin;
    }

    /**
     * subKind is the only field set at construction; every other field keeps its Java default
     * until a setter runs.
     */
    public AnonymousStatisticsPayload(String ide, String subKind) {
        super(ide);
        this.subKind = subKind;
    }

    public boolean getPreInsertHintShown() {
        return preInsertHintShown;
    }

    public void setPreInsertHintShown(boolean preInsertHintShown) {
        this.preInsertHintShown = preInsertHintShown;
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

    public void setSelectedSuggestionIndex(int selectedSuggestion) {
        this.selectedSuggestionIndex = selectedSuggestion;
    }

    public boolean isUsedCustomMenu() {
        return usedCustomMenu;
    }

    public void setUsedCustomMenu(boolean useCustomMenu) {
        this.usedCustomMenu = useCustomMenu;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public int getNumOfSuggestions() {
        return numOfSuggestions;
    }

    public AnonymousStatisticsPayload setSuggestions(List<String> suggestions) {
        this.suggestions = suggestions;
        // A null list is accepted and recorded as 0 suggestions instead of throwing.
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

    /**
     * No bucket is computed here. The caller supplies it; the builder derives it with
     * StatisticsUtils.getTimeBucket from the same time.
     */
    public void setEvalTimeAndBucket(long evalTime, String evalTimeBucket) {
        this.evalTime = evalTime;
        this.evalTimeBucket = evalTimeBucket;
    }

    public void setRequestTimeAndBucket(long requestTime, String requestTimeBucket) {
        this.requestTime = requestTime;
        this.requestTimeBucket = requestTimeBucket;
    }

    public String getTriggeredElement() {
        return triggeredElement;
    }

    public void setTriggeredElement(String triggeredElement) {
        this.triggeredElement = triggeredElement;
    }

    public void setSelectionWithProlog(boolean isPrologSelection) {
        this.selectionWithProlog = isPrologSelection;
    }

    public boolean isSelectionWithProlog() {
        return selectionWithProlog;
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

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setJsQueriedType(String jsQueriedType) {
        this.jsQueriedType = jsQueriedType;
    }

    /**
     * Covers only a subset of the fields. Suggestions, scores, times, story and criteria are left
     * out.
     */
    @Override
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
                '\'' + ", selectedQualifiedName=" + selectedQualifiedName +
                '\'' + ", manualCompletionsAction=" + manualCompletionsAction +
                '\'' + ", returnTypeUsed =" + returnTypeUsed +
                ", cacheHit =" + cacheHit +
                ", boundMethodCompletion: " + boundMethodCompletion +
                '}';
    }

    public void setQuery(Payload query) {
        this.query = query;
        // A null query is stored as is. Otherwise clearClientData runs on the shared reference, so
        // the caller's object loses its client data too.
        if (query != null) {
            this.query.clearClientData();
        }
    }

    public Payload getQuery() {
        return query;
    }

    public String getDisplayedSuggestion() {
        return displayedSuggestion;
    }

    public void setDisplayedSuggestion(String displayedSuggestion) {
        this.displayedSuggestion = displayedSuggestion;
    }

    public String getSelectedQualifiedName() {
        return selectedQualifiedName;
    }

    public void setSelectedQualifiedName(String selectedQualifiedName) {
        this.selectedQualifiedName = selectedQualifiedName;
    }

    public String getManualCompletionsAction() {
        return manualCompletionsAction;
    }

    public void setManualCompletionsAction(String manualCompletionsAction) {
        this.manualCompletionsAction = manualCompletionsAction;
    }

    public void setCacheHit(boolean cacheHit) {
        this.cacheHit = cacheHit;
    }

    public void setBoundMethodCompletion(boolean boundMethodCompletion) {
        this.boundMethodCompletion = boundMethodCompletion;
    }

    public void setStory(Story story) {
        this.story = story;
    }

    public Story getStory() {
        return story;
    }

    public void setAutocompletePromoCompletion(boolean autocompletePromoCompletion) {
        this.autocompletePromoCompletion = autocompletePromoCompletion;
    }

    public void setNewLineAssignmentCompletion(boolean assignmentObrolinCompletion) {
        this.newLineAssignment = assignmentObrolinCompletion;
    }

    public void setStories(StoriesPayload stories) {
        this.stories = stories;
    }

    public void setAddedCriterion(StoriesPayload.Criterion addedCriterion) {
        this.addedCriterion = addedCriterion;
    }

    public void setRemovedCriterion(StoriesPayload.Criterion removedCriterion) {
        this.removedCriterion = removedCriterion;
    }

    public void setAssignmentMethodCompletion(boolean assignmentMethodCompletion) {
        this.assignmentMethodCompletion = assignmentMethodCompletion;
    }

    public void setNumberOfPrologLines(int numberOfPrologLines) {
        this.numberOfPrologLines = numberOfPrologLines;
    }
}
