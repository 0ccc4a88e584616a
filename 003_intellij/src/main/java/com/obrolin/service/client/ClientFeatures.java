package com.obrolin.service.client;

/**
 * Features the server enables for this client.
 */
public class ClientFeatures {
    public static final ClientFeatures UNKNOWN = new ClientFeatures();

    public boolean annotation;

    @Override
    public String toString() {
        return "ClientFeatures{annotation=" + annotation + "}";
    }
}
