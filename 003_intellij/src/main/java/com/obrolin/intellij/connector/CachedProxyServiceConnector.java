package com.obrolin.intellij.connector;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.service.client.ObrolinResponse;
import com.obrolin.service.connector.ServiceConnector;
import com.intellij.util.net.HttpConfigurable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Nullable;

public class CachedProxyServiceConnector extends CachedServiceConnector {

    private final HttpConfigurable httpConfigurable;

    /**
     * Reads ObrolinMain's HTTP settings once; this holds null if ObrolinMain has not assigned them
     * yet.
     */
    private CachedProxyServiceConnector() {
        this.httpConfigurable = ObrolinMain.getHttpConfigurable();
    }

    /**
     * Shares the inherited static instance with CachedServiceConnector.instance(), so whichever
     * runs first decides which connector both return.
     */
    public static ServiceConnector instance() {
        if (instance == null) {
            instance = new CachedProxyServiceConnector();
        }
        return instance;
    }

    @Nullable
    public ObrolinResponse get(String route, String query, String token) {
        ObrolinResponse result = null;
        try {
            String uri = getQueryURI(route, query);
            // Keyed by URI only, as in the parent. A failure while building the URI or fetching,
            // or a fetch that gives null, is printed and gives null.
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
        return super.getByURI(uri, token);
    }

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
            // Lets the IDE's HTTP settings prepare this URI before the fetch goes out.
            httpConfigurable.prepareURL(uri);
            return CachedProxyServiceConnector.this.fetch(uri, token);
        }
    }
}
