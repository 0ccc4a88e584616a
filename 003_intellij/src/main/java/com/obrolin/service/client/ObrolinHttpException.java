package com.obrolin.service.client;

/**
 * The server answered with a status other than 2xx.
 */
public class ObrolinHttpException extends Exception {
    public final int status;
    public final String content;

    public ObrolinHttpException(int status, String content) {
        super("HTTP " + status + ": " + content);
        this.status = status;
        this.content = content;
    }
}
