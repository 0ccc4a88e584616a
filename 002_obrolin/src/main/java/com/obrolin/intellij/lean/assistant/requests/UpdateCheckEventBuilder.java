/*
 * Builds an update-check event whose payload records the new plugin version passed in.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class UpdateCheckEventBuilder extends EventBuilder<UpdateCheckEventBuilder> {

  public UpdateCheckEventBuilder(OkHttpClient client, String baseUrl, String newPluginVersion) {
    super(client, baseUrl);
    payload = new UpdateCheckPayload(newPluginVersion);
  }

}
