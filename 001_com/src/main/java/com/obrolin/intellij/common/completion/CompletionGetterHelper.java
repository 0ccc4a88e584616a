/*
 * Caches the results of completion queries that run asynchronously, keyed by a value taken from
 * each query, with the queries running on a pool of six threads shared by all instances.
 * getFutureCompletions puts a CompletableFuture into a bounded cache whose entries expire.
 * getCompletions waits on the cached or new future, with an optional timeout. addToCache only
 * starts a query, and getIfInCache returns only results that have already finished. The cache is
 * emptied when the auth token handler reports a modification or when clearCache is called, and
 * newInstance registers each helper with the cache manipulation service.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.completion.internal.CacheManipulationService;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.components.ServiceManager;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionGetterHelper<TKey, TQuery, TResult extends QueryResult> implements CacheContainer {

    /**
     * Futures are cached rather than results, so requests for the same key while a query is
     * running share one query. The cache holds up to 200 entries, and each is dropped 24 hours
     * after it is written.
     */
    private final Cache<TKey, Future<TResult>> cache = CacheBuilder
            .newBuilder()
            .maximumSize(200)
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build();

    /**
     * The field is static, so every helper of every type parameterization competes for these six
     * threads.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(6);
    private final Function<TQuery, TKey> keyExtractor;
    private final Supplier<TResult> emptyResultCreator;
    private final Function<TQuery, TResult> queryRunner;

    public static <TKey, TQuery, TResult extends QueryResult> CompletionGetterHelper<TKey, TQuery, TResult> newInstance(Function<TQuery, TKey> keyExtractor,
                                                                                                                        Function<TQuery, TResult> queryRunner, Supplier<TResult> emptyResultCreator) {
        CompletionGetterHelper<TKey, TQuery, TResult> helper = new CompletionGetterHelper<>(keyExtractor, queryRunner, emptyResultCreator);
        helper.registerGetter();
        return helper;
    }

    private CompletionGetterHelper(Function<TQuery, TKey> keyExtractor, Function<TQuery, TResult> queryRunner,
                                   Supplier<TResult> emptyResultCreator) {
        this.queryRunner = queryRunner;
        this.emptyResultCreator = emptyResultCreator;
        // Any token modification discards every entry, including futures that are still running.
        AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.MODIFICATION, modification -> cache.invalidateAll());
        this.keyExtractor = keyExtractor;
    }

    private Future<TResult> getFutureCompletions(@NotNull TQuery query) throws ExecutionException {
        final TKey key = keyExtractor.apply(query);

        // The one-element array lets the loader lambda record that this call created the future,
        // because a lambda cannot assign a local variable.
        final boolean[] loaded = {false};
        final Future<TResult> future = cache.get(key, () -> {
            loaded[0] = true;
            return CompletableFuture.supplyAsync(() -> queryRunner.apply(query), EXECUTOR_SERVICE);
        });
        // Only the call that created the future attaches the error hook, so each future gets one
        // hook. The cast holds because the loader always supplies a CompletableFuture.
        if (loaded[0]) {
            ((CompletableFuture<TResult>) future).thenAccept(queryResult -> {
                // Failed queries are not kept, so the next request retries them
                if (queryResult.getResult() == Result.ERROR) {
                    // The two-argument remove drops the entry only if it is still this exact
                    // future, so a newer future stored under the same key survives.
                    cache.asMap().remove(key, future);
                }
            });
        }
        return future;
    }

    @SuppressWarnings("Duplicates")
    @NotNull
    private TResult getCompletionsInner(@Nullable TQuery query, long timeout) {
        // The empty result is what callers get for a null query, an interrupt or a failed query.
        TResult result = emptyResultCreator.get();
        if (query == null) {
            return result;
        }

        boolean fromCache = false;
        try {
            Future<TResult> future;
            TKey key = keyExtractor.apply(query);
            if ((future = cache.getIfPresent(key)) != null) {
                fromCache = true;
            } else {
                future = getFutureCompletions(query);
            }

            // A timeout of zero or less waits with no limit. For example, a timeout of 0 blocks
            // until the query ends, and 150 waits at most 150 ms.
            result = timeout > 0 ? future.get(timeout, TimeUnit.MILLISECONDS) : future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method then falls through to return the
            // empty result.
            Thread.currentThread().interrupt();
            ObrolinUtils.LOG.warn("Failed to get completions", e);
        } catch (ExecutionException e) {
            ObrolinUtils.LOG.warn("Failed to get completions", e, !(e.getCause() instanceof IOException));
            // The failed future is evicted so the next request runs the query again.
            cache.invalidate(keyExtractor.apply(query));
        } catch (TimeoutException e) {
            // The timeout does not cancel the future, which stays cached for later calls. The
            // exception records whether the future was already cached before this call.
            QueryTimeoutException e2 = new QueryTimeoutException(fromCache);
            e2.initCause(e);
            throw e2;
        }

        return result;
    }

    @NotNull
    public TResult getCompletions(@Nullable TQuery query, long timeout) {
        return getCompletionsInner(query, timeout);
    }

    public void addToCache(@NotNull TQuery query) {
        try {
            getFutureCompletions(query);
        } catch (ExecutionException e) {
            ObrolinUtils.LOG.warn("Failed add completions to cache", e);
            cache.invalidate(keyExtractor.apply(query));
        }
    }

    public boolean isInCache(TKey key) {
        return cache.getIfPresent(key) != null;
    }

    public TResult getIfInCache(TQuery query) {
        TKey key = keyExtractor.apply(query);
        Future<TResult> future = cache.getIfPresent(key);
        // Checking isDone means this method never blocks, so a query that is still pending yields
        // the empty result.
        if (future != null && future.isDone()) {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                ObrolinUtils.LOG.warn("Error getting result from cache. Key = " + key, e);
            }
        }

        return emptyResultCreator.get();
    }

    @Override
    public void clearCache() {
        cache.invalidateAll();
    }

    private void registerGetter() {
        try {
            CacheManipulationService cacheService = ServiceManager.getService(CacheManipulationService.class);
            cacheService.addCacheContainer(this);
        } catch (Throwable e) {
            // Registration failures of any kind are only logged, so the helper is still returned
            // and usable.
            ObrolinUtils.LOG.warn("Failed to register completion getter to our cache service", e);
        }
    }
}
