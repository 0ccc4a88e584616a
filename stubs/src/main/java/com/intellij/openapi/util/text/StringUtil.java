// Stand-in for IntelliJ IDEA: string helpers.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String notNullize(String s) {
        return s == null ? "" : s;
    }

    public static String notNullize(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    public static String escapeXmlEntities(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String convertLineSeparators(String text, String separator) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", separator);
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
