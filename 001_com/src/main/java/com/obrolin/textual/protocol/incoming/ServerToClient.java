package com.obrolin.textual.protocol.incoming;

import com.obrolin.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obrolin.fasterxml.jackson.annotation.JsonProperty;
import com.obrolin.textual.protocol.Tagged;

import java.util.Map;
import java.util.Optional;

/**
 * One message from the server: a map with one key naming its type, e.g. {"Pong": {}}. Only the
 * field of that type is present.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ServerToClient {
    @JsonProperty("AuthSuccessful")
    private Optional<Map<String, Object>> authSuccessful = Optional.empty();
    @JsonProperty("Inform")
    private Optional<Tagged<Inform>> inform = Optional.empty();
    @JsonProperty("Pong")
    private Optional<Map<String, Object>> pong = Optional.empty();

    public Optional<Map<String, Object>> authSuccessful() {
        return authSuccessful;
    }

    public Optional<Tagged<Inform>> inform() {
        return inform;
    }

    public Optional<Map<String, Object>> pong() {
        return pong;
    }

    public String type() {
        return authSuccessful.isPresent() ? "AuthSuccessful" : inform.isPresent() ? "Inform" : pong.isPresent() ? "Pong" : "Unknown";
    }
}
