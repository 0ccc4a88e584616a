/*
 * Builds error events whose JSON body carries a message and an optional cause, posted through the
 * shared EventBuilder machinery.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class ErrorEventBuilder extends EventBuilder<ErrorEventBuilder> {

    public ErrorEventBuilder(final OkHttpClient client, final String eventKind) {
        super(client, eventKind);
    }

    /**
     * Lazily creates an ErrorPayload; since the base withClient calls this override, client data
     * lands in the same ErrorPayload.
     */
    @Override
    protected ErrorPayload getOrCreatePayload() {
        if (payload == null) {
            payload = new ErrorPayload();
        }
        return (ErrorPayload) payload;
    }

    public ErrorEventBuilder withMessage(@NotNull final String message) {
        getOrCreatePayload().setMessage(message);
        return this;
    }

    public ErrorEventBuilder withCause(final String cause) {
        getOrCreatePayload().setCause(cause);
        return this;
    }
}
