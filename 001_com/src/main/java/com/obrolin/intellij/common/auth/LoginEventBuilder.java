/*
 * Builds auth requests whose URL is one of two fixed endpoints under the connector base with a
 * per-login identifier appended, then passes the client and that URL to the shared event builder.
 */
package com.obrolin.intellij.common.auth;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class LoginEventBuilder extends EventBuilder<LoginEventBuilder> {

  /**
   * Each constant's URL is computed once, when the enum is first initialised, from whatever base
   * is returned at that moment.
   */
  public enum Endpoint {

    LONG_POLL_NOTIFY(AssistantBridge.AssistantConnector.getBase() + "/api/auth/notify/"),

    PUBLISH_DONE(AssistantBridge.AssistantConnector.getBase() + "/api/auth/done/publish/");

    private final String text;

    Endpoint(final String text) {
      this.text = text;
    }

    @Override
    public final String toString() {
      return text;
    }
  }

  public LoginEventBuilder(
      final OkHttpClient client,
      @NotNull Endpoint endpoint,
      final String uuid) {
    // The uuid goes straight after the endpoint's trailing slash, so PUBLISH_DONE with uuid "abc"
    // gives base + "/api/auth/done/publish/abc".
    super(client, endpoint.toString() + uuid, false, true);
  }
}
