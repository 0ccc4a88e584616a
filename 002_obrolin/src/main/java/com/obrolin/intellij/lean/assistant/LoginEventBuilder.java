/*
 * Builds request events for two authentication endpoints. The URL is the chosen endpoint's base
 * text with a client identifier appended, and the remaining setup is passed to the EventBuilder
 * superclass.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.lean.assistant.requests.EventBuilder;
import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class LoginEventBuilder extends EventBuilder<LoginEventBuilder> {
  public LoginEventBuilder(OkHttpClient client,
                           @NotNull Endpoint endpoint,
                           String clientIdentifier) {
    // The identifier is joined directly onto the endpoint text with no separator added. For
    // example, LONG_POLL_NOTIFY with id "abc" gives base + "/api/auth/notify/abc".
    super(client, endpoint.toString() + clientIdentifier, false, true);
  }

  public enum Endpoint {

    /**
     * The base is read once, when the enum class is initialised, and stored in the constant.
     */
    LONG_POLL_NOTIFY(AssistantBridge.AssistantConnector.getBase() + "/api/auth/notify/"),
    PUBLISH_DONE(AssistantBridge.AssistantConnector.getBase() + "/api/auth/done/publish/");


    private final String text;

    Endpoint(final String name) {
      text = name;
    }

    @Override
    public String toString() {
      return text;
    }
  }

}
