/*
 * Keeps the last ten completion requests and the suggestion results later delivered for them, and
 * answers each new request from those results. complete records a matcher for the request, sends
 * the request to the ContextSink, then searches the remembered matchers. Results arrive through
 * the callback registered in the constructor and are attached by request id, which is the
 * request's createdAt. recentRequestIds and requestsById are only touched inside synchronized
 * methods, so the callback and complete may run concurrently.
 */
package unnamed;

import com.obrolin.intellij.common.completion.CacheContainer;
import com.obrolin.intellij.common.completion.internal.CacheManipulationService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public final class TextualCompletionsState implements CacheContainer, CompletionProvider2 {
    private ContextSink textQueryRunner;

    /**
     * {@code recentRequestIds} duplicates keys {@code requestsById}. That is to easily get the
     * top 10 latest requested tasks
     */
    private final SortedSet<Long> recentRequestIds = new TreeSet<>(Comparator.comparingLong(Long::longValue).reversed());
    private final HashMap<Long, ContinuationMatcher> requestsById = new HashMap<>();

    public TextualCompletionsState(@NotNull ContextSink textQueryRunner) {
        this.textQueryRunner = textQueryRunner;
        // Results with no items are dropped; the rest are attached only if their id is still
        // remembered.
        this.textQueryRunner.forEachContext(result -> {
            if (!result.context.items().isEmpty()) {
                attachResult(result.id, result.context);
            }
        });
        try {
            // Registration lets the cache service call clearCache; a failure is logged and the
            // state still works, only without outside clearing.
            ServiceManager.getService(CacheManipulationService.class).addCacheContainer(this);
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to register completion getter to our cache service", t);
        }
    }

    @Override
    public final SuggestionSet complete(CompletionContext2 request) throws IOException {
        ContinuationMatcher latest = new ContinuationMatcher(request);
        remember(latest);
        // Remembered before sending, so a result delivered during send already finds its matcher.
        textQueryRunner.send(request);

        Optional<SuggestionSet> cachedResult;
        if ((cachedResult = findCachedResult(request)).isPresent()) {
            return cachedResult.get();
        } else {
            // With no matching cached result the caller gets SuggestionSet.EMPTY rather than null.
            return SuggestionSet.EMPTY;
        }
    }

    private synchronized void remember(ContinuationMatcher promise) {
        recentRequestIds.add(promise.previousRequest.createdAt);
        requestsById.put(promise.previousRequest.createdAt, promise);
        // The set sorts newest first, so last() is the oldest id; after an 11th request the first
        // one is dropped from both collections. A request created in the same millisecond as a
        // remembered one replaces its matcher.
        if (recentRequestIds.size() > 10) {
            Long oldestId = recentRequestIds.last();
            recentRequestIds.remove(oldestId);
            requestsById.remove(oldestId);
        }
    }


    private synchronized void attachResult(long requestId, SuggestionSet suggestions) {
        ContinuationMatcher promise;
        if ((promise = requestsById.get(requestId)) != null) {
            // Suggestions are narrowed to the token typed when the request was made; narrow may
            // return null, which leaves an empty Optional.
            promise.suggestions = Optional.ofNullable(suggestions.narrow(promise.previousRequest.currentToken));
        }
    }

    private synchronized Optional<SuggestionSet> findCachedResult(CompletionContext2 request) {
        List<SuggestionSet> candidateSuggestionSets = new ArrayList<>();

        // Walks requests newest first, so candidates keep that order.
        for (Long id : this.recentRequestIds) {
            ContinuationMatcher promise;
            ContinuationMatcher.Match match = (promise = this.requestsById.get(id)).match(request);
            if (match.matched) {
                // A matched request with no results yet is skipped; with an empty remainder its
                // set is used as is, otherwise it is narrowed by the text typed since.
                SuggestionSet suggestionSet = !promise.suggestions.isPresent() ? null : (!match.matched ? null : (match.remainder.length() == 0 ? promise.suggestions.get() : promise.suggestions.get().narrow(match.remainder)));
                if (suggestionSet != null) {
                    candidateSuggestionSets.add(suggestionSet);
                }
            }
        }

        if (candidateSuggestionSets.size() == 0) {
            return Optional.empty();
        } else if (candidateSuggestionSets.size() == 1) {
            return Optional.of(candidateSuggestionSets.get(0));
        } else {
            // Several candidates are combined into one CompositeSuggestions in newest-first order.
            return Optional.of(new CompositeSuggestions(candidateSuggestionSets));
        }
    }

    @Override
    public final synchronized void clearCache() {
        recentRequestIds.clear();
        requestsById.clear();
    }

    @Override
    public final String getName() {
        return TextualCompletionsState.class.getSimpleName();
    }
}
