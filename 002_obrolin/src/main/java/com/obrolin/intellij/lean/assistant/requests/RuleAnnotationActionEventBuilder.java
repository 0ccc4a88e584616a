/*
 * Builds a rule-annotation action event: the constructor stores a payload for the given kind, and
 * the with-methods fill in the inspection and the on-screen coordinates before the event is sent.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;
import com.google.gson.JsonElement;

import java.awt.Point;

public class RuleAnnotationActionEventBuilder extends EventBuilder<RuleAnnotationActionEventBuilder> {

  public RuleAnnotationActionEventBuilder(OkHttpClient client, String baseUrl,
                                          RuleAnnotationActionPayload.Kind kind) {
    super(client, baseUrl);
    payload = new RuleAnnotationActionPayload(kind);
  }

  public RuleAnnotationActionEventBuilder withInspection(JsonElement inspection) {
    getOrCreatePayload().setInspection(inspection);
    return this;
  }

  public RuleAnnotationActionEventBuilder withCoordinates(Point coordinates) {
    getOrCreatePayload().setCoordinates(coordinates);
    return this;
  }

  /**
   * The cast holds because the constructor stored a RuleAnnotationActionPayload; both with-methods
   * change that one instance and return this for chaining.
   */
  @Override
  protected RuleAnnotationActionPayload getOrCreatePayload() {
    return (RuleAnnotationActionPayload) payload;
  }

}
