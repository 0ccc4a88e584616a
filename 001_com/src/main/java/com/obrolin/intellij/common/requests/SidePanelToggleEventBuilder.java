/*
 * Event builder that sends a given side-panel payload; it extends the raw EventBuilder, so chained
 * calls return EventBuilder.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class SidePanelToggleEventBuilder extends EventBuilder {

  public SidePanelToggleEventBuilder(OkHttpClient client, String url, SidePanelTogglePayload payload) {
    super(client, url);
    this.payload = payload;

  }
}
