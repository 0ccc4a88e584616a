// Stand-in for IntelliJ IDEA: URL helpers.
package com.intellij.util.io;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLUtil {
    public static String encodeURIComponent(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
