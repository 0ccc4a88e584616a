/*
 * Fluent builder for one anonymous statistics event. The constructor creates an
 * AnonymousStatisticsPayload with the given kind and sub-kind, and each with method writes fields
 * on it and returns the builder for chaining. Derived values are computed here: suggestion strings
 * and score summaries from a completion list, and time buckets from raw durations through
 * StatisticsUtils. The HTTP client and URL are passed to the EventBuilder base.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.model.ICompletion;
import com.obrolin.intellij.common.utils.StatisticsUtils;
import com.obrolin.okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnonymousStatisticsEventBuilder extends EventBuilder<AnonymousStatisticsEventBuilder> {


  public AnonymousStatisticsEventBuilder(OkHttpClient client, String url, String kind, String subKind) {
    super(client, url);
    payload = new AnonymousStatisticsPayload(kind, subKind);
  }

  public AnonymousStatisticsEventBuilder withPreInsertHintShown(boolean wasShown) {
    getOrCreatePayload().setPreInsertHintShown(wasShown);
    return this;
  }

  public AnonymousStatisticsEventBuilder withSuggestionsBrowsedForward(int number) {
    getOrCreatePayload().setBrowsedForward(number);
    return this;
  }

  public AnonymousStatisticsEventBuilder withSuggestionsBrowsedBackward(int number) {
    getOrCreatePayload().setBrowsedBackward(number);
    return this;
  }

  public AnonymousStatisticsEventBuilder withSuggestionSelected(int index) {
    getOrCreatePayload().setSelectedSuggestionIndex(index);
    return this;
  }

  @Override
  protected AnonymousStatisticsPayload getOrCreatePayload() {
    // Only casts and never creates anything, relying on the constructor having set payload to an
    // AnonymousStatisticsPayload.
    return (AnonymousStatisticsPayload)payload;
  }

  public AnonymousStatisticsEventBuilder withQuery(QueryPayload query) {
    getOrCreatePayload().setQuery(query);
    return this;
  }

  public AnonymousStatisticsEventBuilder withDisplayedSuggestion(String query) {
    getOrCreatePayload().setDisplayedSuggestion(query);
    return this;
  }

  public AnonymousStatisticsEventBuilder withUsedCustomMenu(boolean useCustomMenu) {
    getOrCreatePayload().setUsedCustomMenu(useCustomMenu);
    return this;
  }

  public AnonymousStatisticsEventBuilder withPrologSelection(boolean useProlog) {
    getOrCreatePayload().setSelectionWithProlog(useProlog);
    return this;
  }

  /**
   * Null entries are skipped and do not count toward positions. maxScore is the weighted score of
   * the first non-null completion, and minScore is that of the last one among the second and
   * third; later completions add only their strings. Example: scores 0.9, 0.5, 0.3, 0.1 give max
   * 0.9, min 0.3 and ratio 3.0. With one completion, min stays 0 and the ratio is set to 0 instead
   * of dividing by zero. An empty list gives an empty string list and all zeros.
   */
  public AnonymousStatisticsEventBuilder withSuggestions(@NotNull final List<? extends ICompletion> suggestions) {
    double maxScore = 0.0;
    double minScore = 0.0;
    List<String> suggestionsStrList = new ArrayList<>();
    for (ICompletion completion : suggestions) {
      if (completion == null) {
        continue;
      }
      suggestionsStrList.add(completion.toSimpleString());
      if (suggestionsStrList.size() == 1) {
        maxScore = completion.getWeightedScore();
      } else if (suggestionsStrList.size() <= 3) {
        minScore = completion.getWeightedScore();
      }
    }

    getOrCreatePayload().setSuggestions(suggestionsStrList).
            setMaxSuggestionScore(maxScore).
            setMinSuggestionScore(minScore).
            setScoreRatio(minScore == 0 ? 0 : maxScore / minScore);

    return this;
  }

  public AnonymousStatisticsEventBuilder withEvalTime(long timeToEvaluate) {
    // The raw duration and its bucket are stored in one call, so the pair always matches.
    String timeBucket = StatisticsUtils.getTimeBucket(timeToEvaluate);
    getOrCreatePayload().setEvalTimeAndBucket(timeToEvaluate, timeBucket);
    return this;
  }

  public AnonymousStatisticsEventBuilder withRequestTime(long timeToRequest) {
    String timeBucket = StatisticsUtils.getTimeBucket(timeToRequest);
    getOrCreatePayload().setRequestTimeAndBucket(timeToRequest, timeBucket);
    return this;
  }

  public AnonymousStatisticsEventBuilder withTriggeredElement(String trigger) {
    getOrCreatePayload().setTriggeredElement(trigger);
    return this;
  }



  public AnonymousStatisticsEventBuilder withSelectedQualifiedName(String selectedQualifiedName) {
    getOrCreatePayload().setSelectedQualifiedName(selectedQualifiedName);
    return this;
  }

  public AnonymousStatisticsEventBuilder withManualCompletionsAction(String manual) {
    getOrCreatePayload().setManualCompletionsAction(manual);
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
}
