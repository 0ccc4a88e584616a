/*
 * Event builder whose payload carries the candidate plugin version, created eagerly in the
 * constructor.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class UpdateCheckEventBuilder extends EventBuilder<UpdateCheckEventBuilder> {

  public UpdateCheckEventBuilder(OkHttpClient client, String userInfo, String newPluginVersion) {
    super(client, userInfo);
    this.payload = new UpdateCheckPayload(newPluginVersion);
  }
}
