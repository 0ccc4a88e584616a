/*
 * Builds paste events. withPastedText stores the text in a PastePayload that is created on the
 * first call and reused after that, and returns this builder for chaining.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class PasteEventBuilder extends com.obrolin.intellij.common.requests.EventBuilder<PasteEventBuilder> {

    public PasteEventBuilder(OkHttpClient okHttpClient, String apiEndPoint) {
        super(okHttpClient, apiEndPoint);
    }

    @Override
    protected PastePayload getOrCreatePayload() {
        if (payload == null) {
            payload = new PastePayload();
        }
        // The cast assumes that any payload already set is a PastePayload.
        return (PastePayload) payload;
    }

    public PasteEventBuilder withPastedText(String pastedText) {
        getOrCreatePayload().setPastedText(pastedText);
        return this;
    }
}
