/*
 * Holds an error message and its cause as plain fields, with setters that return the payload so
 * they chain.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.Payload;

public class ErrorPayload extends Payload {

    private String message;
    private String cause;

    public ErrorPayload setMessage(String message) {
        this.message = message;
        return this;
    }

    public ErrorPayload setCause(String cause) {
        this.cause = cause;
        return this;
    }
}
