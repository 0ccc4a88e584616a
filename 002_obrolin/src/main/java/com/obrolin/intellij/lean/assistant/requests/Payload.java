/*
 * Base body for the event payloads, carrying the client's id, IDE name, version, edition flag, API
 * version and plugin version. setClient copies all six from a project, and clearClientData nulls
 * them. With a Gson built without serializeNulls, those null fields are left out of the JSON.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.core.ObrolinProject;

public class Payload {
    String clientId;
    String clientName;
    String clientVersion;
    Boolean clientIsUltimate;
    String clientApiVersion;
    String pluginVersion;

    public String getClient() {
        return clientId;
    }

    public Payload setClient(ObrolinProject client) {
        clientId = client.getUniqueId();
        clientName = client.getIdeName();

        clientVersion = client.getIdeVersion();
        clientIsUltimate = client.getIsUltimate();
        pluginVersion = client.getPluginVersion();
        clientApiVersion = client.getIdeApiVersion();
        return this;
    }

    void clearClientData() {
        clientId = null;
        clientName = null;
        clientVersion = null;
        clientIsUltimate = null;
        pluginVersion = null;
        clientApiVersion = null;
    }
}
