/*
 * Wraps the parent HTTP connector with debug logging and adds a Guava response cache keyed by
 * query URI. Only the three-argument get uses the cache. A miss runs PerformRequest, which calls
 * fetch, which goes straight to the parent's getByURI. Every other request method logs and
 * delegates uncached. One instance lives in a static instance field, created on the first call to
 * instance().
 */
package com.obrolin.intellij.connector;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.ObrolinResponse;
import com.obrolin.service.connector.ApacheServiceConnector;
import com.obrolin.service.connector.ServiceConnector;
import com.obrolin.service.utils.LogUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachedServiceConnector extends ApacheServiceConnector {
    /**
     * Holds at most 100 responses, and each one is dropped an hour after it is written. Once the
     * size limit is passed, Guava evicts older entries.
     */
    final Cache<String, ObrolinResponse> cache = CacheBuilder.newBuilder().maximumSize(100).
            expireAfterWrite(1, TimeUnit.HOURS).build();

    public static ServiceConnector instance() {
        // Creates the object on first use and returns the same one afterwards. If the field
        // already holds an object, that object is returned whatever its class.
        if (instance == null) {
            ObrolinUtils.LOG.debug("CachedServiceConnetor:instance()");
            instance = new CachedServiceConnector();
        }
        return instance;
    }

    public void clear() {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:clear()");
        // Empties only the response cache. The connector itself stays open.
        cache.invalidateAll();
    }

    @Nullable
    public ObrolinResponse get(String route, String query, String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:get " + route + "," + query);
        ObrolinResponse result = null;
        try {
            String uri = getQueryURI(route, query);
            // The token is not part of the key, so a cached response for a URI is returned to any
            // token. If fetch returns null, Guava throws an unchecked exception, which the second
            // catch handles. The result is then null and nothing is stored, so the next call
            // fetches again. Errors thrown during loading are wrapped by the cache and land in one
            // of the two catches.
            result = cache.get(uri, new PerformRequest(uri, token));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nullable
    ObrolinResponse fetch(String uri, String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:fetch " + uri);
        // Calls the parent directly, bypassing this class's getByURI override and its log line.
        return super.getByURI(uri, token);
    }

    @Nullable
    @Override
    public ObrolinResponse get(String route, String query, @NotNull Map<String, String> attributes, String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:get " + route + "," + query + "," + attributes);
        return super.get(route, query, attributes, token);
    }

    @Nullable
    @Override
    public ObrolinResponse getWithAttributes(String route, @NotNull Map<String, String> attributes, String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:getWithAttributes " + route + "," + attributes);
        return super.getWithAttributes(route, attributes, token);
    }

    /**
     * Binds the URI and token so that the network is hit only when the cache misses.
     */
    private class PerformRequest implements Callable<ObrolinResponse> {

        private final String uri;
        private final String token;

        public PerformRequest(String uri, String token) {
            this.uri = uri;
            this.token = token;
        }

        @Override
        @Nullable
        public ObrolinResponse call() throws Exception {
            return CachedServiceConnector.this.fetch(this.uri, this.token);
        }
    }

    @Override
    @Nullable
    public ObrolinResponse getByURI(String url, @Nullable String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:getByURI " + url);
        // Public and uncached: each call goes to the server.
        return super.getByURI(url, token);
    }

    @Nullable
    @Override
    public ObrolinResponse postJson(String route, @NotNull String jsonString, @Nullable String token) {
        // The JSON body is shortened so large payloads do not flood the debug log.
        ObrolinUtils.LOG.debug("CachedServiceConnetor:postJson " + route + "," + LogUtils.shorten(jsonString));
        return super.postJson(route, jsonString, token);
    }

    @Nullable
    @Override
    public ObrolinResponse post(String route, @NotNull Map<String, String> attributes, @Nullable String token) {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:post " + route + "," + attributes);
        return super.post(route, attributes, token);
    }

    @Override
    public void close() {
        ObrolinUtils.LOG.debug("CachedServiceConnetor:close");
        super.close();
    }
}
