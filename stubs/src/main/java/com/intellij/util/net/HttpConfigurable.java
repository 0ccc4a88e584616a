// Stand-in for IntelliJ IDEA: the IDE's HTTP proxy settings (no proxy here).
package com.intellij.util.net;

import java.net.URLConnection;
import java.net.URL;
import java.io.IOException;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();

    public boolean USE_HTTP_PROXY;
    public boolean PROXY_AUTHENTICATION;

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    public String getProxyLogin() {
        return null;
    }

    public String getPlainProxyPassword() {
        return null;
    }

    /**
     * Opens the connection directly; IntelliJ applies its proxy settings first.
     */
    public URLConnection prepareURL(String url) throws IOException {
        return new URL(url).openConnection();
    }
}
