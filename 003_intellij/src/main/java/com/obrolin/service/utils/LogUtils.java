package com.obrolin.service.utils;

public class LogUtils {
    private static final int MAX = 200;

    /**
     * The text cut to 200 characters for a log line, with "..." when it was cut.
     */
    public static String shorten(String text) {
        return text == null || text.length() <= MAX ? text : text.substring(0, MAX) + "...";
    }
}
