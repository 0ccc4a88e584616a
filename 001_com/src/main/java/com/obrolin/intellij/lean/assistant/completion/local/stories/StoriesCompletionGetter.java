/*
 * Singleton source of story completions. Position-based queries go through a helper that builds
 * templates on each result, while the position-independent list is loaded in the background into
 * one shared Future. getAllCompletions creates or reuses that Future under the instance lock and
 * then waits for it outside the lock. A successful load is marked valid and scheduled to expire
 * after 24 hours. Auth token changes drop it, and token validation refreshes the account prefix
 * and preloads the list on a pooled thread.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.completion.JavaCompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import lombok.SneakyThrows;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.PooledThreadExecutor;

public enum StoriesCompletionGetter {
    INSTANCE;

    private static final String DEFAULT_PREFIX = "obrolin";

    private final TypeToken<Completions<StoryCompletionBean>> typeToken = new TypeToken<Completions<StoryCompletionBean>>(){};
    /**
     * The helper runs makeTemplateForResultStories on each positional result before returning it.
     */
    private final CompletionGetterHelper<QueryEventBuilder,QueryEventBuilder,Completions<StoryCompletionBean>> helper =
            JavaCompletionGetterHelper.createForQEB(typeToken, this::makeTemplateForResultStories);

    /**
     * Shared by every caller; guarded by the instance lock and set back to null by
     * invalidateAllStoriesContainer.
     */
    private Future<Completions<StoryCompletionBean>> allStoryCompletionsContainer = null;
    /**
     * Written from the pool thread that finishes the load and read under the lock, hence volatile.
     */
    private volatile boolean allStoryCompletionsValid = false;
    private Alarm alarm = new Alarm();
    /**
     * Holds the prefix for private stories; filled lazily and again on each successful token
     * validation.
     */
    private AtomicReference<String> completionPrefix = new AtomicReference<>();

    /**
     * Enum construction subscribes once for the whole application to token modification and
     * validation.
     */
    StoriesCompletionGetter() {
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.MODIFICATION, this::handleTokenModified);
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.VALIDATION, this::handleTokenValidated);
    }

    @NotNull
    public final Completions<StoryCompletionBean> getCompletions(@Nullable QueryEventBuilder qeb, long timeout /* milliseconds */) {
        return helper.getCompletions(qeb, timeout);
    }

    @NotNull
    @SneakyThrows
    public final Completions<StoryCompletionBean> getAllCompletions(long timeout) {
        final boolean wasLoading;
        final Future<Completions<StoryCompletionBean>> container;
        synchronized (this) {
            // Records whether a load already existed before this call; it becomes the cache-hit
            // flag of a QueryTimeoutException.
            wasLoading = allStoryCompletionsContainer != null;
            if(shouldInitializeContainer()) {
                allStoryCompletionsContainer = createAllStoriesContainer();
            }
            container = allStoryCompletionsContainer;
        }

        // Stays EMPTY when the wait is interrupted or the future fails, so callers receive a value
        // rather than an exception.
        Completions<StoryCompletionBean> result = new Completions<>(Result.EMPTY);
        try {
            // A timeout of zero or less waits without limit.
            result = timeout > 0 ?
                    container.get(timeout, TimeUnit.MILLISECONDS) :
                    container.get();
        } catch (InterruptedException | ExecutionException e) {
            ObrolinUtils.LOG.warn("Failed to get all story completions", e);
        } catch (TimeoutException e) {
            // A timeout is rethrown as QueryTimeoutException with the original as cause;
            // SneakyThrows lets it escape the signature.
            final QueryTimeoutException exception = new QueryTimeoutException(wasLoading);
            exception.initCause(e);
            throw exception;
        }
        return result;
    }

    private boolean shouldInitializeContainer() {
        // A load is reused while pending or while valid; a finished load that never became valid
        // (error or non-success result) is replaced on the next call.
        return allStoryCompletionsContainer == null ||
                (allStoryCompletionsContainer.isDone() && !allStoryCompletionsValid);
    }

    /**
     * Synchronized so the reset cannot interleave with getAllCompletions choosing or creating the
     * container.
     */
    private synchronized void invalidateAllStoriesContainer() {
        allStoryCompletionsValid = false;
        allStoryCompletionsContainer = null;
    }

    private Future<Completions<StoryCompletionBean>> createAllStoriesContainer() {
        // exceptionally turns any fetch failure into an ERROR result, so thenApply always receives
        // a value.
        return CompletableFuture
                .supplyAsync(this::fetchAllStoryCompletions, PooledThreadExecutor.INSTANCE)
                .exceptionally(e -> {
                    ObrolinUtils.LOG.warn("Failed to load all stories completions", e);
                    return new Completions<>(Result.ERROR);
                })
                .thenApply(c -> {
                    if(c.getResult() == Result.SUCCESS) {
                        // For a successful load, each bean gets its template and is then marked
                        // out of context.
                        consumeResultStories(c, ((Consumer<StoryCompletionBean>)StoryCompletionBean::makeTemplate).
                                andThen(StoryCompletionBean::markAsOutOfContext));
                        allStoryCompletionsValid = true;

                        // Invalidate the loaded stories after 24 hours so they are fetched again
                        alarm.addRequest(this::invalidateAllStoriesContainer, Duration.ofHours(24).toMillis());
                    }
                    return c;
                });
    }

    private void initCompletionPrefix() {
        try {
            // Uses the account name when user info is present and non-empty, else DEFAULT_PREFIX.
            completionPrefix.set(StringUtil.defaultIfEmpty(
                    AuthTokenHandler.instance().getUserInfo()
                            .map(info -> info.accountInfo)
                            .map(info -> info.name)
                            .orElse(null), DEFAULT_PREFIX));
        } catch(Throwable t) {
            ObrolinUtils.LOG.warn("Failed to initialize story completions prefix", t);
            completionPrefix.set(StringUtil.defaultIfEmpty(null, DEFAULT_PREFIX));
        }
    }

    private void handleTokenModified(boolean tokenAvailable) {
        // Any token change drops the cached list, so the next request fetches it again.
        invalidateAllStoriesContainer();
    }

    private void handleTokenValidated(boolean tokenValid) {
        if(!tokenValid) {
            return;
        }
        // Runs only for a valid token; the prefix is refreshed before the background reload.
        initCompletionPrefix();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Reload all stories
            try {
                // Preloads the full list, waiting at most 5000 ms; failures and timeouts are only
                // logged.
                getAllCompletions(5000);
            } catch (Throwable t) {
                ObrolinUtils.LOG.warn("Failed to reload all stories completion", t);
            }
        });
    }

    /**
     * Get all completions which does not depend on position and can be applied anywhere
     * @return complete result of all stories template completion
     */
    private Completions<StoryCompletionBean> fetchAllStoryCompletions() {
        // The query is built by StoriesCompletionHelper for the all-stories endpoint, and results
        // are deserialized through the shared type token.
        return QueryFromPosition.executeCompletionQuery(StoriesCompletionHelper.createAllStoriesEventBuilder(), typeToken, Completions::new);
    }

    private void consumeResultStories(Completions<StoryCompletionBean> completions, Consumer<StoryCompletionBean> consumer) {
        completions.getCompletions().forEach(consumer);
    }

    private void makeTemplateForResultStories(Completions<StoryCompletionBean> completions) {
        consumeResultStories(completions, StoryCompletionBean::makeTemplate);
    }

    final String getCompletionPrefix(boolean isPrivate) {
        if(StringUtil.isEmpty(completionPrefix.get())) {
            // Fills the prefix lazily on first use or after it was left empty.
            initCompletionPrefix();
        }
        // Private stories carry the lowercased account name, all others DEFAULT_PREFIX.
        return isPrivate ? completionPrefix.get().toLowerCase() : DEFAULT_PREFIX;
    }
}
