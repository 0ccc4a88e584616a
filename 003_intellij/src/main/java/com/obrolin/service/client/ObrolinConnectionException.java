package com.obrolin.service.client;

/**
 * No answer came from the server.
 */
public class ObrolinConnectionException extends Exception {
    public ObrolinConnectionException(String message) {
        super(message);
    }
}
