/*
 * Posts a code object as JSON to the related route through its own connector, and reads the reply
 * as a list of related references.
 */
package com.obrolin.service.client;

import com.google.gson.reflect.TypeToken;
import com.obrolin.service.connector.ApacheServiceConnector;
import com.obrolin.service.connector.ServiceConnector;
import com.obrolin.service.model.Code;
import com.obrolin.service.model.RelatedRef;

import java.util.List;

/**
 * Finds code related to a piece of code; it sends no token.
 */
public class LiveCodeClient {
    private final ServiceConnector connector = new ApacheServiceConnector();

    public List<RelatedRef> process(Code code) throws ObrolinHttpException, ObrolinConnectionException {
        // The anonymous TypeToken subclass keeps List<RelatedRef> as the target type; a class
        // literal would lose it to erasure.
        return ObrolinResponse.read(connector.postJson("/api/livecode/related", ObrolinResponse.GSON.toJson(code), null), new TypeToken<List<RelatedRef>>() {}.getType());
    }
}
