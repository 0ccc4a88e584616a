/*
 * Sends one analytics event per call as a JSON POST to the connector's base URL plus the track
 * path. A status outside 2xx becomes an IOException, and so do write failures.
 */
package com.obrolin.service.analytics;

import com.google.gson.Gson;
import com.obrolin.service.connector.ConnectorSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts anonymous usage events to the server's analytics route.
 */
public class ObrolinMixpanel {
    /**
     * A single shared Gson, which can be used across threads.
     */
    private static final Gson GSON = new Gson();
    private final boolean useProxy;

    /**
     * useProxy: go through the system's proxy settings rather than straight to the server.
     */
    public ObrolinMixpanel(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void post(String distinctId, String event, Map<String, String> properties) throws IOException {
        // LinkedHashMap keeps the written key order: distinct_id, event, properties.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("distinct_id", distinctId);
        body.put("event", event);
        body.put("properties", properties);
        URL url = new URL(ConnectorSettings.getBase() + "/api/analytics/track");
        // Proxy.NO_PROXY forces a direct connection; the plain openConnection follows the default
        // proxy selector.
        HttpURLConnection c = (HttpURLConnection) (useProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
        int status;
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
        } finally {
            // Runs even when writing or reading the status throws, so the connection is released
            // before the exception propagates.
            c.disconnect();
        }
        // Integer division buckets statuses by hundreds. For example, 204 gives 2 and passes,
        // while 301 gives 3 and throws.
        if (status / 100 != 2) {
            throw new IOException("analytics answered " + status);
        }
    }
}
