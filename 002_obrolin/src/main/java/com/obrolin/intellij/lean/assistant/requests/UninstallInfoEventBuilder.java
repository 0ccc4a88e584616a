/*
 * Wraps an uninstall or disable payload built by the caller; the constructor only stores it.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class UninstallInfoEventBuilder extends EventBuilder {

  public UninstallInfoEventBuilder(OkHttpClient client, String apiUrl, UninstallInfoPayload uninstallPayload) {
    super(client, apiUrl);
    this.payload = uninstallPayload;
  }
}
