/*
 * Turns each search or cross-reference call into one connector request that carries the stored
 * token. The response goes to ObrolinResponse.read, which throws ObrolinConnectionException when
 * no answer came and ObrolinHttpException for a non-2xx status, and otherwise parses the body with
 * Gson. Clients come only from client(connector), since the constructor is private. The token is
 * read once per request, so setToken or clearToken affects only calls that start after it.
 * userInfo and isTokenValid turn failures into a value instead of an exception.
 */
package com.obrolin.service.client;

import com.google.gson.reflect.TypeToken;
import com.obrolin.service.connector.ConnectorSettings;
import com.obrolin.service.connector.ServiceConnector;
import com.obrolin.service.model.Bookmark;
import com.obrolin.service.model.UserInfo;
import com.obrolin.service.model.XRefMethodItem;
import com.obrolin.service.model.XRefTypeaheadResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Search, typeahead and cross-reference requests. There is one client per connector, so a token
 * set through any caller's client is sent by all of them.
 */
public class SearchClient {
    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so threads asking at once for one connector
     * all get the same client; entries are never removed.
     */
    private static final Map<ServiceConnector, SearchClient> CLIENTS = new ConcurrentHashMap<>();
    private static final String USER_INFO = "/api/search/user_info";

    private final ServiceConnector connector;
    /**
     * Null sends requests without a token; volatile so that a value set on one thread is seen by
     * requests made on another.
     */
    private volatile String token;

    private SearchClient(ServiceConnector connector) {
        this.connector = connector;
    }

    public static SearchClient client(ServiceConnector connector) {
        return CLIENTS.computeIfAbsent(connector, SearchClient::new);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void clearToken() {
        token = null;
    }

    public String getBase() {
        return ConnectorSettings.getBase();
    }

    /**
     * The current token's user; UNKNOWN without a token the server accepts or without an answer.
     */
    public UserInfo userInfo() {
        try {
            // A body that Gson reads as null, such as an empty one, also ends in UNKNOWN, so
            // callers need no null check.
            UserInfo info = ObrolinResponse.read(connector.getWithAttributes(USER_INFO, Collections.emptyMap(), token), UserInfo.class);
            return info != null ? info : UserInfo.UNKNOWN;
        } catch (ObrolinHttpException | ObrolinConnectionException e) {
            return UserInfo.UNKNOWN;
        }
    }

    /**
     * Tests the given token, not the stored one, so a candidate can be checked before setToken;
     * only a 2xx status counts, and no answer gives false.
     */
    public boolean isTokenValid(String token) {
        ObrolinResponse r = connector.getWithAttributes(USER_INFO, Collections.emptyMap(), token);
        return r != null && r.status / 100 == 2;
    }

    public List<TypeaheadResult> typeahead(String query) throws ObrolinHttpException, ObrolinConnectionException {
        return ObrolinResponse.read(connector.get("/api/search/typeahead", query, token), new TypeToken<List<TypeaheadResult>>() {}.getType());
    }

    public SearchResults search(String query) throws ObrolinHttpException, ObrolinConnectionException {
        return ObrolinResponse.read(connector.get("/api/search/search", query, token), SearchResults.class);
    }

    public SearchResults searchByTask(String taskId) throws ObrolinHttpException, ObrolinConnectionException {
        return ObrolinResponse.read(connector.get("/api/search/task", taskId, token), SearchResults.class);
    }

    public SearchStats searchStats(Set<String> names) throws ObrolinHttpException, ObrolinConnectionException {
        // The set goes as a JSON array body, e.g. {"A","B"} becomes ["A","B"] in the set's
        // iteration order.
        return ObrolinResponse.read(connector.postJson("/api/search/stats", ObrolinResponse.GSON.toJson(names), token), SearchStats.class);
    }

    /**
     * props: type (CLASS or METHOD), classKey, methodKey, codePack, all, derived, treeDisp.
     */
    public CrossRefResults searchCrossRef(Map<String, String> props) throws ObrolinHttpException, ObrolinConnectionException {
        return ObrolinResponse.read(connector.getWithAttributes("/api/xref/search", props, token), CrossRefResults.class);
    }

    /**
     * The pack's classes matching className, by name.
     */
    public XRefTypeaheadResult xreftypeahead(String codePack, String className) throws ObrolinHttpException, ObrolinConnectionException {
        // With ApacheServiceConnector this becomes ...?q=<className>&codePack=<codePack>, the
        // attribute following the query.
        return ObrolinResponse.read(connector.get("/api/xref/typeahead", className, Collections.singletonMap("codePack", codePack), token), XRefTypeaheadResult.class);
    }

    public List<XRefMethodItem> xrefMethodsPerClass(String codePack, String classKey) throws ObrolinHttpException, ObrolinConnectionException {
        return ObrolinResponse.read(connector.get("/api/xref/methods", classKey, Collections.singletonMap("codePack", codePack), token), new TypeToken<List<XRefMethodItem>>() {}.getType());
    }

    /**
     * Sends the bookmarks to the account's decrypt service and returns them decrypted. "#" names
     * no service: the bookmarks come back unchanged.
     */
    public Collection<Bookmark> decryptBatch(String decryptUrl, Collection<Bookmark> bookmarks) throws ObrolinHttpException {
        // A null collection comes back as null without any request.
        if ("#".equals(decryptUrl) || bookmarks == null) {
            return bookmarks;
        }
        try {
            return ObrolinResponse.read(connector.postJson(decryptUrl, ObrolinResponse.GSON.toJson(bookmarks), token), new TypeToken<List<Bookmark>>() {}.getType());
        } catch (ObrolinConnectionException e) {
            // No answer is reported as status 0, so callers catch only ObrolinHttpException here.
            throw new ObrolinHttpException(0, e.getMessage());
        }
    }
}
