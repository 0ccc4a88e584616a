package com.obrolin.intellij.common.utils;

public class UIUtils {

    /**
     * Wraps content in one element, e.g. ("x", "align='center'", "div") gives
     * "&lt;div align='center'&gt;x&lt;/div&gt;"; empty attributes give a bare tag.
     */
    public static String htmlWrap(String content, String attributes, String tag) {
        return "<" + tag + (attributes.isEmpty() ? "" : " " + attributes) + ">" + content + "</" + tag + ">";
    }
}
