package com.obrolin.service.client;

/**
 * Source of the client features; nothing asks it for them yet.
 */
public class ClientFeaturesGetter {
}
