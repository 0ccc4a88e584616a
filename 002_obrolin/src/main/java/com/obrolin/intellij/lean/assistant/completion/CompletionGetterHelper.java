/*
 * Fetches completions asynchronously and caches the pending futures per key from the supplied
 * extractor, so repeated queries for one key share a single request. Callers either wait through
 * getCompletions, optionally bounded by a timeout, or prefetch with addToCache. A token
 * modification clears the whole cache, and failed or error results are dropped so the next call
 * retries.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.lean.assistant.completion.local.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.CompletionsSupplier;
import com.obrolin.intellij.lean.assistant.model.ICompletion;
import com.obrolin.intellij.lean.assistant.model.Result;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionGetterHelper<K, TCompletionBean extends ICompletion> {

    /**
     * Futures are cached, so a running query is shared and already counts as present; at most 200
     * entries, each kept 24 hours.
     */
    private final Cache<K, Future<Completions<TCompletionBean>>> cache = CacheBuilder
            .newBuilder()
            .maximumSize(200)
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build();

    /**
     * Static: every helper instance shares these six threads.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(6);
    private final CompletionsSupplier<TCompletionBean> instanceCreator;
    private final TypeToken<Completions<TCompletionBean>> typeToken;
    private final Function<QueryEventBuilder, K> keyExtractor;

    public CompletionGetterHelper(CompletionsSupplier<TCompletionBean> instanceCreator, TypeToken<Completions<TCompletionBean>> completionsTypeToken, Function<QueryEventBuilder, K> keyExtractor) {
        AuthTokenHandler
                .instance()
                .register(AuthTokenHandler.TokenStateEvent.MODIFICATION, tokenValid -> cache.invalidateAll());

        this.instanceCreator = instanceCreator;
        this.typeToken = completionsTypeToken;
        this.keyExtractor = keyExtractor;
    }

    private Future<Completions<TCompletionBean>> getFutureCompletions(@NotNull QueryEventBuilder qeb, TypeToken<Completions<TCompletionBean>> completionsTypeToken) throws ExecutionException {
        K key = keyExtractor.apply(qeb);
        // The loader runs only when the key is absent and merely schedules the query on the pool,
        // so this returns without waiting.
        Future<Completions<TCompletionBean>> future = cache.get(key, () -> CompletableFuture.supplyAsync(() -> QueryFromPosition.executeCompletionQuery(qeb.withUniqueKey(), completionsTypeToken, instanceCreator), EXECUTOR_SERVICE));
        ((CompletableFuture<Completions<TCompletionBean>>) future).thenAccept(result -> {
            if (result.getResult() == Result.ERROR) {
                // The two-argument remove drops the entry only if it still maps to this future, so
                // a newer request for the key survives; exceptional futures skip this callback and
                // are removed when getCompletions sees the ExecutionException.
                cache.asMap().remove(key, future);
            }
        });
        return future;
    }

    @NotNull
    private Completions<TCompletionBean> getCompletionsInner(@Nullable final QueryEventBuilder qeb, long timeout) throws QueryTimeoutException {
        // EMPTY is returned for a null builder, an interrupted wait or a failed query.
        Completions<TCompletionBean> result = instanceCreator.get(Result.EMPTY);
        if (qeb == null) {
            return result;
        }

        boolean cacheHit = false;
        try {
            Future<Completions<TCompletionBean>> task = cache.getIfPresent(keyExtractor.apply(qeb));
            if (task != null) {
                cacheHit = true;
            } else {
                task = getFutureCompletions(qeb, typeToken);
            }

            ObrolinUtils.LOG.debug("====> The future task for " + qeb.getPayload().getQualifiedClassName() + " is done: " + task.isDone());
            // A timeout of zero or less waits without limit; a timeout of 300 waits at most 300
            // milliseconds.
            result = timeout > 0 ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();
        } catch (InterruptedException e) {
            ObrolinUtils.LOG.warn("Failed to get completions", e);
        } catch (ExecutionException e) {
            ObrolinUtils.LOG.warn("Failed to get completions", e);
            // Dropping the failed future lets the next call for this key start a fresh query.
            cache.invalidate(keyExtractor.apply(qeb));
        } catch (TimeoutException te) {
            // The future stays cached, so a later call can still collect its result; cacheHit
            // tells the caller whether the wait was on an earlier request.
            QueryTimeoutException qte = new QueryTimeoutException(cacheHit);
            qte.initCause(te);
            throw qte;
        }

        return result;
    }

    @NotNull
    public Completions<TCompletionBean> getCompletions(@Nullable final QueryEventBuilder qeb, long timeout) throws QueryTimeoutException {
        return getCompletionsInner(qeb, timeout);
    }

    public void addToCache(@NotNull QueryEventBuilder qeb) {
        try {
            // Starts or reuses the query without waiting for its result.
            getFutureCompletions(qeb, typeToken);
        } catch (ExecutionException e) {
            ObrolinUtils.LOG.warn("Failed add completions to cache", e);
            cache.invalidate(keyExtractor.apply(qeb));
        }
    }

    public boolean isInCache(K key) {
        return cache.getIfPresent(key) != null;
    }
}
