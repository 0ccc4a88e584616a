/*
 * Builds IDE message events whose body is an IdeMessagePayload of the given kind, carrying
 * free-form key/value properties.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class IdeMessageEventBuilder extends EventBuilder<IdeMessageEventBuilder> {


    @SuppressWarnings("SameParameterValue")
    public IdeMessageEventBuilder(final OkHttpClient client, final String eventKind, final String kind) {
        super(client, eventKind);
        // Created eagerly, so the override below only casts and never sees null, and the inherited
        // withClient updates this payload.
        payload = new IdeMessagePayload(kind);
    }

    @Override
    protected IdeMessagePayload getOrCreatePayload() {
        return (IdeMessagePayload) payload;
    }


    public IdeMessageEventBuilder withProperty(@NotNull final String key, final Object value) {
        getOrCreatePayload().setProperty(key, value);
        return this;
    }

    /**
     * Behaves exactly like withProperty; the non-null constraint exists only as an annotation.
     */
    public IdeMessageEventBuilder withNonNullProperty(@NotNull final String key, @NotNull final Object value) {
        return withProperty(key, value);
    }

}
