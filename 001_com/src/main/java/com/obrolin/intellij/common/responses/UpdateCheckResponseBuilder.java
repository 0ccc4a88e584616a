/*
 * Interprets the update-check reply as a yes or no decision.
 */
package com.obrolin.intellij.common.responses;

import com.obrolin.intellij.common.requests.ResponseBuilder;
import com.obrolin.intellij.common.requests.UpdateCheckEventBuilder;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UpdateCheckResponseBuilder implements ResponseBuilder<Boolean> {

  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  /**
   * Gives a fresh response builder to the event builder's fireAndBuild and returns the decision it
   * produces.
   */
  public static boolean postUpdateCheckRequest(UpdateCheckEventBuilder builder) throws IOException {
    return builder.fireAndBuild(new UpdateCheckResponseBuilder());
  }

  @Override
  @SneakyThrows
  public Boolean build(Response response) {
    final String httpResponseString = response.body().string();
    if (response.code() == HttpURLConnection.HTTP_OK) {
      final UpdateCheckResponse updateCheckResponse = gson.fromJson(httpResponseString, UpdateCheckResponse.class);
      if (updateCheckResponse != null) {
        // Only "true" or "false", in any case, are accepted. "TRUE" parses to true and matches.
        // "yes" parses to false but does not match "false", so it throws, and a missing decision
        // also throws.
        final boolean decision = Boolean.valueOf(updateCheckResponse.decision);
        if (String.valueOf(decision).equalsIgnoreCase(updateCheckResponse.decision)) {
          return decision;
        }
      }
    }
    // SneakyThrows lets this checked IOException escape from build. Non-200 codes and empty bodies
    // also end here.
    throw new IOException("Invalid update check response: " + httpResponseString);
  }

  class UpdateCheckResponse {
    String decision;
  }
}
