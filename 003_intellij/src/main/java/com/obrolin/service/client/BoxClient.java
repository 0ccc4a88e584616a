/*
 * Posts a snippet as JSON to the box route with the token last set, and reads the returned id.
 * Clients are cached per connector, so setToken and clearToken affect every caller sharing that
 * connector.
 */
package com.obrolin.service.client;

import com.obrolin.service.connector.ServiceConnector;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Saves snippets to the user's CodeBox. One client per connector, like SearchClient.
 */
public class BoxClient {
    /**
     * computeIfAbsent makes concurrent first calls for one connector share a single client.
     */
    private static final Map<ServiceConnector, BoxClient> CLIENTS = new ConcurrentHashMap<>();

    private final ServiceConnector connector;
    /**
     * Volatile, so a token set on one thread is used by the next save on another. After clearToken
     * it is null and is passed on as null.
     */
    private volatile String token;

    private BoxClient(ServiceConnector connector) {
        this.connector = connector;
    }

    public static BoxClient client(ServiceConnector connector) {
        return CLIENTS.computeIfAbsent(connector, BoxClient::new);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void clearToken() {
        token = null;
    }

    /**
     * Returns the id the box gave the snippet.
     */
    public String saveToBox(String title, String code, String description, List<String> tags) throws ObrolinHttpException, IOException, ObrolinConnectionException {
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("title", title);
        snippet.put("code", code);
        snippet.put("description", description);
        snippet.put("tags", tags);
        // Errors from the post or from reading the reply go straight to the caller.
        Saved saved = ObrolinResponse.read(connector.postJson("/api/box/snippets", ObrolinResponse.GSON.toJson(snippet), token), Saved.class);
        return saved.id;
    }

    private static class Saved {
        String id;
    }
}
