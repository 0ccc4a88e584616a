/*
 * Event builder created with an IdeMessagePayload of the given kind, so the properties it gathers
 * land in that payload.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class IdeMessageEventBuilder extends EventBuilder<IdeMessageEventBuilder> {

  public IdeMessageEventBuilder(OkHttpClient client, String url, String kind) {
    super(client, url);
    payload = new IdeMessagePayload(kind);
  }

  /**
   * Never creates a payload; the cast holds because the constructor already set an
   * IdeMessagePayload.
   */
  @Override
  protected IdeMessagePayload getOrCreatePayload() {
    return (IdeMessagePayload) payload;
  }

  @NotNull
  public IdeMessagePayload getPayload() {
    final IdeMessagePayload payload = getOrCreatePayload();
    return payload;
  }
}
