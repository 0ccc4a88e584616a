/*
 * Event builder that sends a ready-made uninstall-info payload, assigned directly instead of
 * created lazily.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class UninstallInfoEventBuilder extends EventBuilder {
  public UninstallInfoEventBuilder(OkHttpClient client, String userInfo, UninstallInfoPayload uninstallInfo) {
    super(client, userInfo);
    this.payload = uninstallInfo;
  }
}
