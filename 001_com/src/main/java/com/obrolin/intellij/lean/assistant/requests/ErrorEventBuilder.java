/*
 * Builds error events. withMessage and withCause write into one ErrorPayload, which is created on
 * the first call and reused after that, so the message and the cause end up on the same payload.
 * Each call returns this builder so the calls can chain.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class ErrorEventBuilder extends EventBuilder<ErrorEventBuilder> {

    public ErrorEventBuilder(OkHttpClient okHttpClient, String apiEndPoint) {
        super(okHttpClient, apiEndPoint);
    }

    // defers payload allocation until really needed
    @Override
    protected ErrorPayload getOrCreatePayload() {
        if (payload == null) {
            payload = new ErrorPayload();
        }
        return (ErrorPayload) payload;
    }

    public ErrorEventBuilder withMessage(@NotNull String message) {
        getOrCreatePayload().setMessage(message);
        return this;
    }

    public ErrorEventBuilder withCause(String cause) {
        getOrCreatePayload().setCause(cause);
        return this;
    }
}
