/*
 * Sends each request through one Apache HttpClient and wraps the status and the whole UTF-8 body
 * in an ObrolinResponse. Every request path ends in execute, which sets the headers and turns an
 * IOException into a logged null. get also returns null when the query cannot be encoded. URLs are
 * built from ConnectorSettings.getBase() on each call, so a host change applies to the next
 * request.
 */
package com.obrolin.service.connector;

import com.obrolin.service.client.ObrolinResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Connector on Apache HttpClient. The token is sent as "Authorization: bearer <token>" and the
 * client version as the User-Agent. A request that gets no answer gives null.
 */
public class ApacheServiceConnector implements ServiceConnector {

    /**
     * The shared connector; subclasses fill it from their instance() methods.
     */
    protected static ServiceConnector instance;

    /**
     * createSystem honours the JVM proxy and SSL system properties; this one client serves every
     * request until close.
     */
    private final CloseableHttpClient client = HttpClients.createSystem();

    public ApacheServiceConnector() {
    }

    @Override
    public ObrolinResponse get(String route, String query, String token) {
        try {
            return getByURI(getQueryURI(route, query), token);
        } catch (IOException e) {
            ConnectorSettings.debug("ApacheServiceConnector: bad query " + e);
            return null;
        }
    }

    @Override
    public ObrolinResponse get(String route, String query, Map<String, String> attributes, String token) {
        try {
            // The attributes follow the ?q= part with &, e.g. /api/xref/methods?q=K&codePack=p.
            return getByURI(withAttributes(getQueryURI(route, query), attributes), token);
        } catch (IOException e) {
            ConnectorSettings.debug("ApacheServiceConnector: bad query " + e);
            return null;
        }
    }

    @Override
    public ObrolinResponse getWithAttributes(String route, Map<String, String> attributes, String token) {
        // Without a query the first attribute opens with ?; an empty map leaves the bare URL.
        return getByURI(withAttributes(uri(route), attributes), token);
    }

    public ObrolinResponse getByURI(String url, String token) {
        return execute(new HttpGet(url), token);
    }

    @Override
    public ObrolinResponse postJson(String route, String jsonString, String token) {
        // An absolute route, such as the account's decrypt URL, is posted to as given.
        HttpPost post = new HttpPost(uri(route));
        post.setEntity(new StringEntity(jsonString, ContentType.APPLICATION_JSON));
        return execute(post, token);
    }

    /**
     * attributes must not be null; they go as a UTF-8 form body.
     */
    public ObrolinResponse post(String route, Map<String, String> attributes, String token) {
        HttpPost post = new HttpPost(uri(route));
        List<NameValuePair> form = new ArrayList<>();
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            form.add(new BasicNameValuePair(a.getKey(), a.getValue()));
        }
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(post, token);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            ConnectorSettings.debug("ApacheServiceConnector: close failed " + e);
        }
    }

    /**
     * The route's URL with the query as its "q" parameter, e.g. base + "/api/search/search?q=read+file".
     */
    protected String getQueryURI(String route, String query) throws IOException {
        String uri = uri(route);
        // A null query gives the bare URL; an empty one still adds ?q=, and later attributes then
        // join with &.
        return query == null ? uri : uri + "?q=" + URLEncoder.encode(query, "UTF-8");
    }

    private static String uri(String route) {
        // Any other route gets the base in front, so it needs its own leading slash, because
        // getBase drops the trailing one.
        return route.startsWith("http://") || route.startsWith("https://") ? route : ConnectorSettings.getBase() + route;
    }

    private static String withAttributes(String uri, Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder(uri);
        // Uses & when the URL already holds a query, so the parameters never open a second ?.
        char sep = uri.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(a.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(a.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    private ObrolinResponse execute(HttpRequestBase request, String token) {
        request.setHeader("User-Agent", "obrolin-client/" + ConnectorSettings.getClientVersion());
        if (token != null) {
            // A null token sends no Authorization header at all.
            request.setHeader("Authorization", "bearer " + token);
        }
        ConnectorSettings.debug("ApacheServiceConnector: " + request.getMethod() + " " + request.getURI());
        try {
            HttpResponse response = client.execute(request);
            // Reading the entity fully releases the connection for reuse; a response without an
            // entity, such as a 204, gives empty content.
            String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new ObrolinResponse(response.getStatusLine().getStatusCode(), content);
        } catch (IOException e) {
            ConnectorSettings.debug("ApacheServiceConnector: no answer from " + request.getURI() + ": " + e);
            // Null is this connector's no-answer signal, which ObrolinResponse.read turns into
            // ObrolinConnectionException.
            return null;
        }
    }
}
