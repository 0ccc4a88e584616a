package com.obrolin.intellij.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    private static final Pattern LAST_WORD = Pattern.compile("\\w+$");

    private StringUtils() {
    }

    /**
     * The run of word characters the text ends with, e.g. "bar" for "foo.bar"; empty (never null)
     * when the text ends otherwise.
     */
    public static String getLastWord(String text) {
        Matcher matcher = LAST_WORD.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }
}
