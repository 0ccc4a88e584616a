/*
 * Holds the pasted text as its only field, set through a chaining setter.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.Payload;

public class PastePayload extends Payload {

    private String pastedText;

    public PastePayload setPastedText(String pastedText) {
        this.pastedText = pastedText;
        return this;
    }

}
