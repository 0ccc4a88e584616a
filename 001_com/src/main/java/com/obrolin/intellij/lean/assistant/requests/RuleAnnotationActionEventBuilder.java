/*
 * Builds rule-annotation action events whose payload kind is fixed when the builder is
 * constructed. withInspection then adds an inspection JSON element and withCoordinates adds an AWT
 * Point, each returning the builder.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;
import com.google.gson.JsonElement;

import java.awt.Point;

public class RuleAnnotationActionEventBuilder extends com.obrolin.intellij.common.requests.EventBuilder<RuleAnnotationActionEventBuilder> {

    public RuleAnnotationActionEventBuilder(OkHttpClient okHttpClient, String apiEndPoint, RuleAnnotationActionPayload.Kind kind) {
        super(okHttpClient, apiEndPoint);
        // Created eagerly because getOrCreatePayload below only casts the field and never creates
        // a payload.
        this.payload = new RuleAnnotationActionPayload(kind);

    }

    public RuleAnnotationActionEventBuilder withInspection(JsonElement inspection) {
        getOrCreatePayload().setInspection(inspection);
        return this;
    }

    public RuleAnnotationActionEventBuilder withCoordinates(Point coords) {
        getOrCreatePayload().setCoordinates(coords);
        return this;
    }


    @Override
    protected RuleAnnotationActionPayload getOrCreatePayload() {
        return (RuleAnnotationActionPayload) payload;
    }
}
