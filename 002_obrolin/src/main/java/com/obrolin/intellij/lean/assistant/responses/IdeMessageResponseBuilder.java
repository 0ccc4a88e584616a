/*
 * Turns an HTTP response into the message string of a JSON reply. It throws IOException unless the
 * status is 200 and the body parses to a non-null object.
 */
package com.obrolin.intellij.lean.assistant.responses;

import com.obrolin.intellij.lean.assistant.requests.ResponseBuilder;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

public class IdeMessageResponseBuilder implements ResponseBuilder<String> {

  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  @Override
  public String build(final Response response) throws IOException {
    // The body is read first so that the failure message below can quote it.
    final String body = response.body().string();
    if(response.code() == 200) {
      IdeMessageResponse ideMessageResponse = gson.fromJson(body, IdeMessageResponse.class);
      // Gson returns null for an empty body, and that case falls through to the exception.
      if (ideMessageResponse != null) {
        // A status other than success, compared case-insensitively, is only logged, and msg is
        // still returned, possibly null.
        if (!ideMessageResponse.isValid()) {
          ObrolinUtils.LOG.debug("Got bad IDE message response: " + ideMessageResponse.getStatus());
        }

        return ideMessageResponse.getMsg();
      }
    }
    throw new IOException("Invalid response: " + body);
  }

  public class IdeMessageResponse {
    String status;
    String msg;

    boolean isValid() {
      return "success".equalsIgnoreCase(status);
    }

    public String getStatus() {
      return status;
    }

    public String getMsg() {
      return msg;
    }
  }
}
