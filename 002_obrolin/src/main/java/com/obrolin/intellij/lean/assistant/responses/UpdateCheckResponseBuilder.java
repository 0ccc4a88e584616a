/*
 * Sends an update check through the given event builder and reads the server's yes-or-no decision
 * from the JSON reply. The decision field must spell true or false, in any letter case.
 */
package com.obrolin.intellij.lean.assistant.responses;

import com.obrolin.intellij.lean.assistant.requests.ResponseBuilder;
import com.obrolin.intellij.lean.assistant.requests.UpdateCheckEventBuilder;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

public class UpdateCheckResponseBuilder implements ResponseBuilder<Boolean> {

  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  public static boolean postUpdateCheckRequest(final UpdateCheckEventBuilder uceb) throws IOException {
    // Sending is left to the event builder, which is handed a fresh parser for the reply.
    return uceb.fireAndBuild(new UpdateCheckResponseBuilder());
  }

  @Override
  public Boolean build(final Response response) throws IOException {
    final String body = response.body().string();
    if (response.code() == 200) {
      final UpdateCheckResponse answer = gson.fromJson(body, UpdateCheckResponse.class);
      if (answer != null) {
        // Boolean.valueOf maps anything but true to false, so the round-trip comparison rejects
        // other text. For example, TRUE parses to true and matches, while yes or a missing
        // decision parses to false and fails.
        final boolean parsedAnswer = Boolean.valueOf(answer.decision);
        if (String.valueOf(parsedAnswer).equalsIgnoreCase(answer.decision)) {
          return parsedAnswer;
        }
      }
    }
    // A status other than 200, an empty body and an unrecognised decision all end here.
    throw new IOException("Invalid update check response: " + body);
  }

  class UpdateCheckResponse {
    String decision;
  }
}
