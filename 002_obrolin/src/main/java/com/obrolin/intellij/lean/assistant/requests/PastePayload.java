/*
 * Paste event body holding the pasted text; the setter returns this for chaining.
 */
package com.obrolin.intellij.lean.assistant.requests;

public class PastePayload extends Payload {
    private String pastedText;

    public PastePayload setPastedText(final String pastedText) {
        this.pastedText = pastedText;
        return this;
    }

}
