// Stand-in for IntelliJ IDEA: HTTP requests.
package com.intellij.util.io;

import java.io.IOException;

public class HttpRequests {
    public static RequestBuilder request(String url) {
        return new RequestBuilder(url);
    }

    public static class HttpStatusException extends IOException {
        private final int statusCode;

        public HttpStatusException(String message, int statusCode, String url) {
            super(message + ": " + statusCode + " " + url);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
