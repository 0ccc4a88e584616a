/*
 * Collects the fields of one anonymous statistics event through chained with-methods and writes
 * each value into an AnonymousStatisticsPayload that the constructor creates. The inherited
 * EventBuilder supplies the HTTP client, the events endpoint and the payload field. Most methods
 * copy a value straight across and return this. Two kinds derive values first: withSuggestions
 * turns completions into analytic strings plus score figures, and the two time methods add a
 * bucket string from StatisticsUtils.getTimeBucket.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.model.Story;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.StatisticsUtils;
import com.obrolin.okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnonymousStatisticsEventBuilder extends EventBuilder<AnonymousStatisticsEventBuilder> {
    public AnonymousStatisticsEventBuilder(OkHttpClient okHttpClient, String eventsEndpoint, String ide, String subKind) {
        super(okHttpClient, eventsEndpoint);
        // The payload is created once, here, so every with-method below writes into this one
        // instance.
        this.payload = new AnonymousStatisticsPayload(ide, subKind);
    }

    public AnonymousStatisticsEventBuilder withPreInsertHintShown(boolean preInsertHintShown) {
        getOrCreatePayload().setPreInsertHintShown(preInsertHintShown);
        return this;
    }

    public AnonymousStatisticsEventBuilder withSuggestionsBrowsedForward(int suggestionsBrowsedForwardcodota) {
        getOrCreatePayload().setBrowsedForward(suggestionsBrowsedForwardcodota);
        return this;
    }

    public AnonymousStatisticsEventBuilder withSuggestionsBrowsedBackward(int suggestionsBrowsedBackwardcodota) {
        getOrCreatePayload().setBrowsedBackward(suggestionsBrowsedBackwardcodota);
        return this;
    }

    public AnonymousStatisticsEventBuilder withSuggestionSelected(int suggestionSelectedcodota) {
        getOrCreatePayload().setSelectedSuggestionIndex(suggestionSelectedcodota);
        return this;
    }

    @Override
    protected AnonymousStatisticsPayload getOrCreatePayload() {
        // The cast relies on the constructor having stored an AnonymousStatisticsPayload in
        // payload; despite its name, this method creates nothing.
        return (AnonymousStatisticsPayload) payload;
    }

    /**
     * The payload's setQuery calls clearClientData on the very Payload object passed in, so the
     * caller's query is changed as well.
     */
    public AnonymousStatisticsEventBuilder withQuery(Payload query) {
        getOrCreatePayload().setQuery(query);
        return this;
    }

    public AnonymousStatisticsEventBuilder withStories(StoriesPayload stories) {
        getOrCreatePayload().setStories(stories);
        return this;
    }

    public AnonymousStatisticsEventBuilder withDisplayedSuggestion(String displayedSuggestion) {
        getOrCreatePayload().setDisplayedSuggestion(displayedSuggestion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withUsedCustomMenu(boolean useCustomMenu) {
        getOrCreatePayload().setUsedCustomMenu(useCustomMenu);
        return this;
    }

    public AnonymousStatisticsEventBuilder withPrologSelection(boolean isPrologSelection) {
        getOrCreatePayload().setSelectionWithProlog(isPrologSelection);
        return this;
    }

    public AnonymousStatisticsEventBuilder withLanguage(Language language) {
        getOrCreatePayload().setLanguage(language);
        return this;
    }

    public AnonymousStatisticsEventBuilder withJsQueriedType(String jsQueriedType) {
        getOrCreatePayload().setJsQueriedType(jsQueriedType);
        return this;
    }

    /**
     * The maximum score is the weighted score of the first non-null completion. The minimum is the
     * score of the last completion that lands at list position two or three. For scores 10, 5 and
     * 2 the minimum becomes 5 and then 2, so the ratio is 10 / 2 = 5. With a single completion the
     * minimum stays 0.
     */
    public AnonymousStatisticsEventBuilder withSuggestions(@NotNull List<? extends ICompletion> completions) {
        List<String> result = new ArrayList<>();
        double minSuggestionScore = 0;
        double maxSuggestionScore = 0;
        for (ICompletion completion : completions) {
            // Null entries are skipped and do not count toward the positions that pick the max and
            // min scores.
            if (completion != null) {
                result.add(completion.toAnalyticString());
                // The position is the list size, and that size includes any assignment strings
                // added for earlier completions. If the first completion brings an assignment, the
                // list already holds 2, so only the next completion can set the minimum.
                if (result.size() == 1) {
                    maxSuggestionScore = completion.getWeightedScore();
                } else if (result.size() <= 3) {
                    minSuggestionScore = completion.getWeightedScore();
                }
                // The persistent setting is read once per completion. When it is off, assignment
                // completions are never appended, even for NewLineCompletionBean entries.
                if (ObrolinPersistentState.getInstance().getState().isNewLineAssignmentsActive()) {
                    if (completion instanceof NewLineCompletionBean) {
                        NewLineCompletionBean newLineCompletionBean = (NewLineCompletionBean) completion;
                        if (newLineCompletionBean.getAssignmentCompletion() != null) {
                            result.add(newLineCompletionBean.getAssignmentCompletion().toAnalyticString());
                        }
                    }
                }
            }
        }

        // A zero minimum, whether from fewer than two completions or a real zero score, gives a
        // ratio of 0 and avoids dividing by zero.
        double scoreRatio = (minSuggestionScore == 0) ? 0 : (maxSuggestionScore / minSuggestionScore);

        // setSuggestions also stores the list size, so the recorded count includes appended
        // assignment strings.
        getOrCreatePayload().setSuggestions(result)
                .setMaxSuggestionScore(maxSuggestionScore)
                .setMinSuggestionScore(minSuggestionScore)
                .setScoreRatio(scoreRatio);
        return this;
    }

    public AnonymousStatisticsEventBuilder withEvalTime(long evalTime) {
        // The bucket comes from the same value, so the stored time and its bucket always agree.
        final String evalTimeBucket = StatisticsUtils.getTimeBucket(evalTime);
        getOrCreatePayload().setEvalTimeAndBucket(evalTime, evalTimeBucket);
        return this;
    }

    public AnonymousStatisticsEventBuilder withRequestTime(long requestTime) {
        final String requestTimeBucket = StatisticsUtils.getTimeBucket(requestTime);
        getOrCreatePayload().setRequestTimeAndBucket(requestTime, requestTimeBucket);
        return this;
    }

    public AnonymousStatisticsEventBuilder withTriggeredElement(String triggeredElement) {
        getOrCreatePayload().setTriggeredElement(triggeredElement);
        return this;
    }

    public AnonymousStatisticsEventBuilder withSelectedQualifiedName(String selectedQualifiedName) {
        getOrCreatePayload().setSelectedQualifiedName(selectedQualifiedName);
        return this;
    }

    public AnonymousStatisticsEventBuilder withManualCompletionsAction(String manualCompletionsAction) {
        getOrCreatePayload().setManualCompletionsAction(manualCompletionsAction);
        return this;
    }

    public AnonymousStatisticsEventBuilder withReturnTypeUsed(boolean returnTypeUsed) {
        getOrCreatePayload().setReturnTypeUsed(returnTypeUsed);
        return this;
    }

    public AnonymousStatisticsEventBuilder withCacheHit(boolean cacheHit) {
        getOrCreatePayload().setCacheHit(cacheHit);
        return this;
    }

    public AnonymousStatisticsEventBuilder withBoundMethodCompletion(boolean boundMethodCompletion) {
        getOrCreatePayload().setBoundMethodCompletion(boundMethodCompletion);
        return this;
    }

    /**
     * selectedStory, its meta, its vote data and its provider must all be non-null, because the
     * origin string is read through that chain.
     */
    public AnonymousStatisticsEventBuilder withStory(Story selectedStory) {
        getOrCreatePayload().setStory(selectedStory);
        getOrCreatePayload().setStoryOrigin(selectedStory.getMeta().getMetaVoteData().getProvider().toString());
        return this;
    }

    public AnonymousStatisticsEventBuilder withAutocompletePromoCompletion(boolean autocompletePromoCompletion) {
        getOrCreatePayload().setAutocompletePromoCompletion(autocompletePromoCompletion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withNewLineAssignment(boolean assignmentObrolinCompletion) {
        getOrCreatePayload().setNewLineAssignmentCompletion(assignmentObrolinCompletion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withAddedCriterion(StoriesPayload.Criterion criterion) {
        getOrCreatePayload().setAddedCriterion(criterion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withRemovedCriterion(StoriesPayload.Criterion criterion) {
        getOrCreatePayload().setRemovedCriterion(criterion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withAssignmentMethodCompletion(boolean assignmentMethodCompletion) {
        getOrCreatePayload().setAssignmentMethodCompletion(assignmentMethodCompletion);
        return this;
    }

    public AnonymousStatisticsEventBuilder withNumberOfPrologLines(int numberOfPrologLines) {
        getOrCreatePayload().setNumberOfPrologLines(numberOfPrologLines);
        return this;
    }
}
