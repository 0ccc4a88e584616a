// Stand-in for IntelliJ IDEA: JavaScript string literal helpers.
package com.intellij.lang.javascript;

public class JSStringUtil {
    public static String unquoteAndUnescapeString(String text) {
        if (text.length() >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\'' || text.charAt(0) == '`') && text.charAt(text.length() - 1) == text.charAt(0)) {
            text = text.substring(1, text.length() - 1);
        }
        // Drops backslashes only, so \n gives n, where IntelliJ gives a newline.
        return text.replaceAll("\\\\(.)", "$1");
    }
}
