/*
 * Builder that wraps a ready-made popup statistics payload instead of filling one field by field;
 * the client and URL go to the EventBuilder base.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class AutoCompletePopupStatisticsEventBuilder extends EventBuilder<AutoCompletePopupStatisticsEventBuilder> {

  public AutoCompletePopupStatisticsEventBuilder(OkHttpClient client, String url, AutoCompletePopupStatisticsPayload payload) {
    super(client, url);
    this.payload = payload;
  }

}
