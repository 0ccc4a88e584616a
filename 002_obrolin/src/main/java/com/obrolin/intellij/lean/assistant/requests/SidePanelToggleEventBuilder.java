/*
 * Wraps a side panel payload built by the caller; the constructor only stores it.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class SidePanelToggleEventBuilder extends EventBuilder {

  public SidePanelToggleEventBuilder(OkHttpClient client, String baseUrl, SidePanelTogglePayload payload) {
    super(client, baseUrl);
    this.payload = payload;
  }
}
