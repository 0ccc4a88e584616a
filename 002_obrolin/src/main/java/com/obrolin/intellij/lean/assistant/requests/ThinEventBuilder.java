/*
 * Builds an event that carries only an IdeMessagePayload for the given kind string; it has no
 * with-methods, so the payload is fixed once built.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.requests.IdeMessagePayload;
import com.obrolin.okhttp3.OkHttpClient;

public class ThinEventBuilder extends EventBuilder<ThinEventBuilder> {

  public ThinEventBuilder(OkHttpClient client, String baseUrl, String kind) {
    super(client, baseUrl);
    payload = new IdeMessagePayload(kind);
  }

}
