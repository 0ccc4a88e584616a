/*
 * Sends a ready-made popup statistics payload through the inherited EventBuilder, using the given
 * client and events endpoint.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class AutoCompletePopupStatisticsEventBuilder extends EventBuilder<AutoCompletePopupStatisticsEventBuilder> {
    public AutoCompletePopupStatisticsEventBuilder(OkHttpClient okHttpClient, String eventsEndpoint, AutoCompletePopupStatisticsPayload statisticsPayload) {
        super(okHttpClient, eventsEndpoint);
        this.payload = statisticsPayload;
    }
}
