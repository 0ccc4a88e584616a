// Stand-in for IntelliJ IDEA: an HTTP request being set up.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class RequestBuilder {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean gzip;

    RequestBuilder(String url) {
        this.url = url;
    }

    public RequestBuilder userAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
        return this;
    }

    public RequestBuilder accept(String mimeType) {
        headers.put("Accept", mimeType);
        return this;
    }

    public RequestBuilder gzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }

    /** GETs the URL and returns the body; a status of 400 or more is an HttpStatusException. */
    public String readString(ProgressIndicator indicator) throws IOException {
        // The indicator is ignored here; IntelliJ's request checks it for cancellation while
        // reading.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        if (gzip) connection.setRequestProperty("Accept-Encoding", "gzip");
        int status = connection.getResponseCode();
        if (status >= 400) throw new HttpRequests.HttpStatusException("Request failed", status, url);
        try (InputStream in = "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
