package com.obrolin.service.connector;

import com.obrolin.service.client.ObrolinResponse;

import java.util.Map;

/**
 * Sends the clients' requests. A route is a path under ConnectorSettings.getBase() or an absolute
 * URL; the token, when not null, goes with the request. A null response means no answer came.
 */
public interface ServiceConnector {

    ObrolinResponse get(String route, String query, String token);

    ObrolinResponse get(String route, String query, Map<String, String> attributes, String token);

    ObrolinResponse getWithAttributes(String route, Map<String, String> attributes, String token);

    ObrolinResponse postJson(String route, String jsonString, String token);
}
