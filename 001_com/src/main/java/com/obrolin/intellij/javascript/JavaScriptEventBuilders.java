/*
 * Builds request objects for the assistant's JavaScript endpoints. Each one shares the HTTP client
 * held by the AssistantBridge instance and starts its URL with the connector's base address.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.okhttp3.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptEventBuilders {

    private static OkHttpClient client() {
        return AssistantBridge.instance().client();
    }

    /**
     * Returns null only when UTF-8 encoding is reported as unsupported. For example, static owner
     * "Array" with prefix "ma" gives base +
     * "/api/assistant/js/completions/methods/v2/static/Array/ma", and a null prefix leaves off the
     * last segment.
     */
    @Nullable
    public static EventBuilder buildJavaScriptMethodCompletionRequest(boolean isStatic, String ownerName, String prefix) {
        try {
            return new EventBuilder<>(client(),
                    AssistantBridge.AssistantConnector.getBase() + "/api/assistant/js/completions/methods/v2/" +
                            (isStatic ? "static/" : "instance/") +
                            URLEncoder.encode(ownerName, "UTF-8") +
                            (prefix == null ? "" : "/" + prefix),
                    false, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * relativeEndPoint is appended straight after the base, with no separator added.
     */
    @NotNull
    public static StoriesEventBuilder storiesEventBuilder(@NotNull String relativeEndPoint) {
        return new StoriesEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + relativeEndPoint);
    }
}
