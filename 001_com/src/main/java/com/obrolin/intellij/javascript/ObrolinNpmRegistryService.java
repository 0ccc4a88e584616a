/*
 * Looks up npm registry metadata for a package by name, fetching the registry document over HTTP
 * on a bounded thread pool and parsing it with Gson. Results are kept per package for one hour in
 * a soft-reference cache, while names the registry answers with 404 go into a set that
 * short-circuits later lookups. Concurrent requests for one name share a single in-flight
 * FutureTask held in myRunningFutures, which the task removes itself from when it ends. Callers
 * can read only the cache, block until a fetch ends (cancellable through a progress indicator), or
 * get a promise completed from a pooled thread.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;
import com.intellij.util.io.URLUtil;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class ObrolinNpmRegistryService {
    private static final ObrolinNpmRegistryService sInstance = new ObrolinNpmRegistryService();
    /**
     * Maximum age of a cache entry, compared against differences of System.nanoTime values.
     */
    public static final long CACHE_DURATION_THRESHHOLD_NANO = TimeUnit.HOURS.toNanos(1);
    private static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Soft map, so entries can vanish under memory pressure and a miss does not mean the package
     * was never fetched; a failed fetch also stores an entry holding null versions.
     */
    private final ConcurrentMap<String, TimestampedVersions> myVersionsCache = ContainerUtil.createConcurrentSoftMap();
    /**
     * One in-flight fetch per package name; putIfAbsent decides which task runs.
     */
    private final ConcurrentMap<String, Future<ObrolinNpmRegistryResponse>> myRunningFutures = ContainerUtil.newConcurrentMap();
    /**
     * Names the registry answered with 404; nothing in this class removes them, so they are never
     * fetched again while the singleton lives.
     */
    private final Set<String> notFoundPackages = Collections.newSetFromMap(ContainerUtil.newConcurrentMap());
    /**
     * At most ten fetch tasks run at once; further submissions queue.
     */
    private final ExecutorService myExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Obrolin Npm Registry Pool", 10);


    private ObrolinNpmRegistryService() {
    }

    public static ObrolinNpmRegistryService getInstance() {
        return sInstance;
    }

    /**
     * Cache entry pairing a response, possibly null, with the nanoTime at which it was stored.
     */
    static class TimestampedVersions {
        private final long myCreateTimeNano;
        private final ObrolinNpmRegistryResponse myVersions;

        private TimestampedVersions(@Nullable final ObrolinNpmRegistryResponse versions) {
            myVersions = versions;
            myCreateTimeNano = System.nanoTime();
        }

        public long getCreateTimeNano() {
            return myCreateTimeNano;
        }

        @Nullable
        public ObrolinNpmRegistryResponse getVersions() {
            return myVersions;
        }
    }

    @Nullable
    private static ObrolinNpmRegistryResponse fetchPackageVersions(@NotNull final String packageName) {
        // For a scoped name only the part after "@" is encoded, so "@types/node" becomes
        // "@types%2Fnode" with the "@" kept literal; unscoped names are encoded whole.
        String urlString = "https://registry.npmjs.org/" + (packageName.startsWith("@") ? "@" + URLUtil.encodeURIComponent(packageName.substring(1)) : URLUtil.encodeURIComponent(packageName));
        try {
            RequestBuilder builder = HttpRequests.request(urlString);
            builder.userAgent("JetBrains IDE");
            // Prefers the abbreviated install metadata format and falls back to full JSON or
            // anything else.
            builder.accept("application/vnd.npm.install-v1+json; q=1.0, application/json; q=0.8, */*");
            builder.gzip(true);
            String result = builder.readString(null);
            try (JsonReader reader = new JsonReader(new StringReader(result))) {
                return gson.fromJson(reader, ObrolinNpmRegistryResponse.class);
            }
        } catch (HttpRequests.HttpStatusException e) {
            // 404 maps to the shared NOT_FOUND instance, which the fetch task detects by identity.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return ObrolinNpmRegistryResponse.NOT_FOUND;
            }

            ObrolinUtils.LOG.warn("Error fetching " + packageName + " package version. ", e);
            // Other HTTP errors, like parse or I/O failures below, are logged and give null.
            return null;
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Error fetching " + packageName + " package version. ", e);
            return null;
        }
    }

    @Nullable
    public ObrolinNpmRegistryResponse getCachedPackageVersions(@NotNull final String packageName) {
        final TimestampedVersions timestampedVersions = myVersionsCache.get(packageName);
        // Fresh only if stored less than an hour ago: stored at t, read at t plus 30 minutes,
        // returns the versions; at t plus 61 minutes, null.
        if (timestampedVersions != null && timestampedVersions.getCreateTimeNano() + CACHE_DURATION_THRESHHOLD_NANO > System.nanoTime()) {
            return timestampedVersions.getVersions();
        } else return null;
    }

    @NotNull
    public Promise<ObrolinNpmRegistryResponse> asyncUpdateAndGetPackageVersions(@NotNull final String packageName) {
        AsyncPromise<ObrolinNpmRegistryResponse> asyncPromise = new AsyncPromise<>();
        // Runs on a pooled thread so the caller is never blocked by future.get.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Future<ObrolinNpmRegistryResponse> future = getOrCreateVersionsFetchFuture(packageName);
            try {
                // Resolves with null when the package was not found or the fetch failed; only
                // exceptions from get reach setError.
                asyncPromise.setResult(future.get());
            } catch (Exception e) {
                asyncPromise.setError(e);
            }
        });
        return asyncPromise;
    }

    @NotNull
    public ObrolinNpmRegistryResponse getCachedOrFetchPackageVersions(@Nullable final ProgressIndicator indicator, @NotNull final String packageName) {
        // Packages already known as missing are answered without touching the network.
        if (notFoundPackages.contains(packageName)) {
            return ObrolinNpmRegistryResponse.NOT_FOUND;
        } else {
            final ObrolinNpmRegistryResponse cache = getCachedPackageVersions(packageName);
            if (cache != null) return cache;

            // Joins a fetch already running for this name or starts a new one.
            Future<ObrolinNpmRegistryResponse> future = getOrCreateVersionsFetchFuture(packageName);
            ObrolinNpmRegistryResponse result = null;

            // poll in short steps so that cancelling the indicator stops the wait
            if (indicator != null) {
                while (true) {
                    try {
                        // Waits in 100 ms slices so cancellation is noticed within about that
                        // time.
                        result = future.get(100, TimeUnit.MILLISECONDS);
                        break;
                    } catch (final TimeoutException e) {
                        if (indicator.isCanceled()) {
                            // Cancelling returns an empty response while the fetch keeps running
                            // and still fills the cache.
                            return new ObrolinNpmRegistryResponse();
                        }
                    } catch (Exception ignore) {
                        // Execution failure or interruption ends the wait with a null result.
                        break;
                    }
                }
            } else {
                try {
                    result = future.get();
                } catch (Exception ignore) {
                }
            }
            // Never returns null: a failure, or a 404 seen by the fetch made for this call, gives
            // an empty response, whereas later calls for that name get NOT_FOUND through
            // notFoundPackages.
            return result != null ? result : new ObrolinNpmRegistryResponse();
        }
    }

    @NotNull
    private Future<ObrolinNpmRegistryResponse> getOrCreateVersionsFetchFuture(@NotNull final String packageName) {
        // The task records its outcome before leaving myRunningFutures, so a caller arriving after
        // removal finds the cache or the not-found set instead of fetching again.
        FutureTask<ObrolinNpmRegistryResponse> task = new FutureTask<>(() -> {
            ObrolinNpmRegistryResponse versions = fetchPackageVersions(packageName);
            if (versions == ObrolinNpmRegistryResponse.NOT_FOUND) {
                // The sentinel is turned into null for waiters and the name is remembered instead
                // of cached.
                versions = null;
                notFoundPackages.add(packageName);
            } else {
                myVersionsCache.put(packageName, new TimestampedVersions(versions));
            }

            myRunningFutures.remove(packageName);
            return versions;
        });
        // Only the task that wins putIfAbsent is submitted; a losing task is discarded without
        // running and its caller waits on the winner.
        final Future<ObrolinNpmRegistryResponse> otherFuture = myRunningFutures.putIfAbsent(packageName, task);
        if (otherFuture != null) {
            return otherFuture;
        } else {
            myExecutorService.submit(task);
            return task;
        }
    }
}
