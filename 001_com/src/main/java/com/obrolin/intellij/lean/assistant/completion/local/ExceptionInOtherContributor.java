package com.obrolin.intellij.lean.assistant.completion.local;

/**
 * Marker exception wrapping an error that rose in another completion contributor.
 */
public class ExceptionInOtherContributor extends RuntimeException {
    /**
     * Keeps the original error as the cause so its stack trace survives.
     */
    public ExceptionInOtherContributor(Throwable cause) {
        super(cause);
    }
}
