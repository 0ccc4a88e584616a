/*
 * Turns an IDE message HTTP response into its message text.
 */
package com.obrolin.intellij.common.responses;

import com.obrolin.intellij.common.requests.ResponseBuilder;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.HttpURLConnection;

public class IdeMessageResponseBuilder implements ResponseBuilder<String> {

  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  @Override
  @SneakyThrows
  public String build(Response response) {
    // The body is read into a string once, before the status check, so the error message can
    // include it.
    final String httpResponseString = response.body().string();
    if (response.code() == HttpURLConnection.HTTP_OK) {
      IdeMessageResponse ideMessageResponse = gson.fromJson(httpResponseString, IdeMessageResponse.class);
      // Gson returns null for an empty body, which falls through to the exception below.
      if (ideMessageResponse != null) {
        // A non-success status is only logged at debug level, and the message is still returned
        // and may be null.
        if (!ideMessageResponse.isValid()) {
          ObrolinUtils.LOG.debug("Got bad IDE message response: " + ideMessageResponse.getStatus());
        }
        return ideMessageResponse.getMsg();
      }
    }
    // Non-200 responses and unparseable bodies end up here. SneakyThrows lets this checked
    // IOException escape without a throws clause.
    throw new IOException("Invalid response: " + httpResponseString);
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
