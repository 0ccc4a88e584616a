/*
 * Message body tagged with a kind. At construction it is prefilled with the running IDE's version,
 * name, API version and edition flag, a client id from persistent state, the plugin version, and
 * default properties.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.util.PlatformUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IdeMessagePayload extends Payload {
    public final String kind;
    private Map<String, Object> properties = new HashMap<>();

    public IdeMessagePayload(final String kind) {
        super();
        this.kind = kind;
        clientVersion = ApplicationInfo.getInstance().getFullVersion();
        clientName = ApplicationInfo.getInstance().getVersionName();
        clientApiVersion = ApplicationInfo.getInstance().getApiVersion();
        clientIsUltimate = PlatformUtils.isIdeaUltimate();
        ObrolinPersistentState.State state = ObrolinPersistentState.getInstance().getState();
        clientId = state.getOrCreateID();

        pluginVersion = ObrolinUtils.getPluginVersion();

        // Defaults are OS name and version, completion type BASIC, and generation. setProperty
        // replaces any of them when given the same key, and the HashMap accepts null values.
        properties.put("osName", System.getProperty("os.name"));
        properties.put("osVersion", System.getProperty("os.version"));

        properties.put("completionType", CompletionType.BASIC.toString());
        properties.put("generation", state.getGeneration());
    }

    public void setProperty(@NotNull final String key, final Object value) {
        properties.put(key, value);
    }
}
