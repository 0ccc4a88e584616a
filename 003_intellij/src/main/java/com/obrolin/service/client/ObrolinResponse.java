package com.obrolin.service.client;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * A server answer: the HTTP status and the body text.
 */
public class ObrolinResponse {
    static final Gson GSON = new Gson();

    public final int status;
    public final String content;

    public ObrolinResponse(int status, String content) {
        this.status = status;
        this.content = content;
    }

    /**
     * The body read as the given type; no answer is a connection failure and a non-2xx status an
     * HTTP failure.
     */
    static <T> T read(ObrolinResponse r, Type type) throws ObrolinHttpException, ObrolinConnectionException {
        if (r == null) {
            throw new ObrolinConnectionException("no answer from the server");
        }
        if (r.status / 100 != 2) {
            throw new ObrolinHttpException(r.status, r.content);
        }
        return GSON.fromJson(r.content, type);
    }
}
