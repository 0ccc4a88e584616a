/*
 * Builds paste events whose JSON body holds the pasted text, with the payload created on first
 * use.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.OkHttpClient;

public class PasteEventBuilder extends EventBuilder<PasteEventBuilder> {

    public PasteEventBuilder(final OkHttpClient client, final String eventKind) {
        super(client, eventKind);
    }

    /**
     * Being an override, it also makes the inherited withClient write into the PastePayload.
     */
    @Override
    protected PastePayload getOrCreatePayload() {
        if (payload == null) {
            payload = new PastePayload();
        }
        return (PastePayload) payload;
    }

    public PasteEventBuilder withPastedText(final String pastedText) {
        getOrCreatePayload().setPastedText(pastedText);
        return this;
    }
}
