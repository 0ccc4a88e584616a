/*
 * Error event body with a message and a cause; each setter returns this so calls can be chained.
 */
package com.obrolin.intellij.lean.assistant.requests;

public class ErrorPayload extends Payload {


    private String message;

    private String cause;

    public ErrorPayload setMessage(final String message) {
        this.message = message;
        return this;
    }

    public ErrorPayload setCause(final String cause) {
        this.cause = cause;
        return this;
    }

}
